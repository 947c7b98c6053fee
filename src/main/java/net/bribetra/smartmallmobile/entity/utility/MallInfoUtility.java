/*
 * Sends GetMallInfo through Net as a data request and parses the reply into a MallInfo on the
 * worker thread. The result is stored in Config before the caller is told. A reply that arrives
 * but cannot be parsed becomes a failure, so onSuccess is reached only once Config.getMallInfo()
 * is set. Parsing relies on JsonElement returning null for a missing key: the resulting
 * NullPointerException marks a malformed reply.
 */
package net.bribetra.smartmallmobile.entity.utility;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.BusinessHours;
import net.bribetra.smartmallmobile.entity.Location;
import net.bribetra.smartmallmobile.entity.MallInfo;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopInfo;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.exception.RequestException;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;

/**
 * Loads the mall info (GetMallInfo) and keeps it in Config. The listener is called on the
 * worker thread.
 */
public class MallInfoUtility {
	public static final String TAG = "MallInfoUtility";

	public MallInfoUtility() {
	}

	public void getMallInformation(final RequestDataListener l) {
		RequestParameter params = new RequestParameter();
		// The uid is the stored key, which is an empty string until one is saved.
		params.addParam("id", Config.getInstance().getMallId());
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		// Type "data" makes Net.get build a DataRequest, not an ImageRequest.
		RequestMessage message = new RequestMessage(Config.getInstance().getMallInfoUrl(),
				"GET", "data", params);
		message.setBelong("LoadingActivity");
		message.setPriority(2);

		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				MallInfo mallInfo = null;
				// Any exception lands here and leaves mallInfo null. This includes the null
				// pointer from a missing member or a null result.data.
				try {
					mallInfo = parseMallInfo(result.data);
				} catch (Exception e) {
					Log.e(TAG, "Parse MallInfo failed");
				}

				if (mallInfo != null) {
					// Stored before l.onSuccess so the callback can already read it from Config. l
					// must not be null, since both paths call it.
					Config.getInstance().setMallInfo(mallInfo);
					l.onSuccess(result);
				} else {
					// 1 marks a parse failure, as in the pages.
					RequestFailResult fail = new RequestFailResult();
					fail.req = result.req;
					fail.ex = new RequestException(1, "Parse MallInfo failed");
					l.onFail(fail);
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				l.onFail(result);
			}
		};

		Net.getInstance().get(message, listener);
	}

	/**
	 * Any missing field throws, which the caller reports as a parse failure. Only CustomerCenter
	 * may be absent.
	 */
	private MallInfo parseMallInfo(JsonData data) {
		// A missing MallInfo member gives null here, and the first get below throws.
		JsonElement mall = data.get("MallInfo");
		MallInfo mallInfo = new MallInfo();
		// Each member must exist. One set to JSON null stores null, and a number such as 100 is
		// stored as the text "100".
		mallInfo.introduction = mall.get("Introduction").getValue();
		mallInfo.phone1 = mall.get("Phone1").getValue();
		mallInfo.fax = mall.get("Fax").getValue();
		mallInfo.province = mall.get("Province").getValue();
		mallInfo.city = mall.get("City").getValue();
		mallInfo.district = mall.get("District").getValue();
		mallInfo.address = mall.get("Address").getValue();
		mallInfo.postalCode = mall.get("PostalCode").getValue();
		mallInfo.membershipRules = mall.get("MembershipRules").getValue();
		mallInfo.topLevelFoodCategoryId = mall.get("TopLevelFoodCategoryId").getValue();

		//BusinessHours
		mallInfo.businessList = new ArrayList<BusinessHours>();
		// Null when BusinessHours is missing or not an array, which makes the loop throw; an empty
		// array gives an empty list.
		List<JsonElement> elements = mall.getArray("BusinessHours");
		for (JsonElement element : elements) {
			BusinessHours bh = new BusinessHours();
			bh.opentime = element.get("OpenTime").getValue();
			mallInfo.businessList.add(bh);
		}

		//CustomerCenter
		JsonElement center = mall.get("CustomerCenter");
		// Only a missing member skips this. CustomerCenter given as JSON null still yields an
		// element; its first get returns null and throws, which fails the whole parse.
		if (center != null) {
			mallInfo.customerCenter = parseCustomerCenter(center);
		}
		return mallInfo;
	}

	private ShopInfo parseCustomerCenter(JsonElement center) {
		// Only the fields below are set, and id, name, shortName and the rest keep their defaults.
		// The lists and logo already exist from the ShopInfo constructor.
		ShopInfo cc = new ShopInfo();
		cc.introduction = center.get("Introduction").getValue();
		cc.phone1 = center.get("Phone1").getValue();
		cc.phone2 = center.get("Phone2").getValue();
		cc.fax = center.get("Fax").getValue();
		cc.url = center.get("Url").getValue();
		cc.blog = center.get("Blog").getValue();
		cc.picUrlBase = center.get("PicUrlBase").getValue();

		//Locations
		List<JsonElement> elements = center.getArray("Locations");
		for (JsonElement element : elements) {
			Location location = new Location();
			// Coordinates arrive as text and are parsed, so a JSON number 12 becomes 12.0, and a
			// JSON null throws.
			location.locationX = Double.parseDouble(element.get("LocationX").getValue());
			location.locationY = Double.parseDouble(element.get("LocationY").getValue());
			location.locationZ = Double.parseDouble(element.get("LocationZ").getValue());
			location.address = element.get("Address").getValue();
			// parseBoolean is true only for "true" in any letter case; JSON null or any other text
			// gives false.
			location.mobileNavigation = Boolean.parseBoolean(element.get("MobileNavigation").getValue());
			List<JsonElement> u3dNames = element.getArray("U3dNames");
			for (JsonElement name : u3dNames) {
				location.u3dNames.add(name.getValue());
			}
			cc.locations.add(location);
		}

		//Pictures
		elements = center.getArray("Pictures");
		for (JsonElement element : elements) {
			String pictureUrl = element.get("PictureUrl").getValue();
			// A picture whose PictureUrl is JSON null is skipped, but a missing PictureUrl key
			// still throws.
			if (pictureUrl == null) {
				continue;
			}
			Picture picture = new Picture(Picture.PictureType.NORMAL);
			// Uses the PicUrlBase read above, so this loop must stay after that assignment.
			picture.setPicture(cc.picUrlBase, pictureUrl);
			cc.pictures.add(picture);
		}
		return cc;
	}
}
