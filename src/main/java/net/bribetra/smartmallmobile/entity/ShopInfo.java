/*
 * Details of one shop, also used for the mall's customer center. Because it is Serializable,
 * Location, Offers and Picture must be serializable too when it is written out.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShopInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String shortName;
	public String introduction;
	public boolean hasOffers;
	public boolean inEvents;
	public String parkingLot;
	public String phone1;
	public String phone2;
	public String fax;
	public String url;
	public String wechat;
	public String blog;
	public String email;
	public String picUrlBase;
	public Picture logo;
	public List<Location> locations;
	public Offers offers;
	public List<Picture> pictures;

	/**
	 * logo, locations, offers and pictures are never null after construction.
	 */
	public ShopInfo() {
		this.logo = new Picture(Picture.PictureType.NORMAL);
		this.locations = new ArrayList<Location>();
		this.offers = new Offers();
		this.pictures = new ArrayList<Picture>();
	}
}
