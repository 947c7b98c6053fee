/*
 * Shows a mall's information as four tabbed pages (overview, business hours, contact, customer
 * service) inside one fragment, reading the MallInfo held by Config. onCreateView inflates all
 * four page views once. Each tab button swaps its page into a shared container, slides a cursor
 * image under the tab, then calls initViewData, which fills that page only the first time it is
 * shown with data. When mall data is missing, a back dialog offers to leave the page, and
 * customer-service pictures with no local file are downloaded through Net, each finished request
 * posting to a Handler that refreshes the gallery. The title, replace and back controllers must be
 * set through the setters before the view is created, since onCreateView and onResume use them
 * without null checks.
 */
package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.entity.BusinessHours;
import net.bribetra.smartmallmobile.entity.Location;
import net.bribetra.smartmallmobile.entity.MallInfo;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyListDialog;
import net.bribetra.smartmallmobile.ui.view.GalleryWithIndicatorView;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.statistics.StatisticsAgent;

public class MallInfoFragment extends FragmentBase {

	public static final String TAG = "MallInfoFragment";
	/**
	 * Page indices. Each value is also stored as the container tag and in mNowView, and serves as
	 * the cursor slot, so index n puts the cursor in the n-th quarter of the screen width.
	 */
	private static final int OVERVIEW = 0;
	private static final int TIME = 1;
	private static final int CONTACT = 2;
	private static final int CUSTOMER = 3;

	private GalleryWithIndicatorView mGalleryLayout;
	/**
	 * Set only in initView when mall data was available at first inflation; when the kept view is
	 * reused after a detach, the data load is tried again while this is still false.
	 */
	private boolean mDataInited = false;
	/**
	 * Per-page flags that make initViewData fill each page at most once; a page that could not be
	 * filled stays false and is tried again on its next selection.
	 */
	private boolean mOverViewInited = false;
	private boolean mTimeInited = false;
	private boolean mContactInited = false;
	private boolean mCustomerInited = false;
	private ImageView mCursor;
	/**
	 * Decoded in onCreateView; InitCursor reads only its width to center the cursor, so it must be
	 * decoded before InitCursor runs.
	 */
	private Bitmap mMoveBitMap;
	/**
	 * A quarter of the screen width, one slot per tab, computed in InitCursor.
	 */
	private int mCursorW = 0;
	/**
	 * Tab index the cursor currently sits under; onPageSelected animates from this slot to the new
	 * one.
	 */
	private int mCurrIndex = 0;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MallInfo mMallInfo;

	private View mOverviewView;
	private View mTimeView;
	private View mContactView;
	private View mCustomerView;
	private LinearLayout mContainer;
	private TextView mOverviewBtn;
	private TextView mTimeBtn;
	private TextView mContactBtn;
	private TextView mCustomerBtn;
	private MyListDialog mListDlg = null;
	private MyBackDialog mBackDlg = null;
	/**
	 * Page that initViewData fills; the tab click handlers keep it equal to the container tag.
	 */
	private int mNowView = 0;
	private ScrollView mScrollView;

	/**
	 * Factory method to create a new instance of the fragment, copying the
	 * given parameters into its arguments.
	 *
	 * @return A new instance of fragment MallInfoFragment
	 */
	public static MallInfoFragment newInstance(Map<String, String> params) {
		MallInfoFragment fragment = new MallInfoFragment();
		Bundle bundle = new Bundle();
		// A null map yields an empty Bundle; otherwise every entry is stored as a string under its
		// own key.
		if (params != null) {
			for (Iterator<String> i = params.keySet().iterator(); i.hasNext();) {
				String key = i.next();
				bundle.putString(key, params.get(key));
			}
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	public MallInfoFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same name string that this page passes to replaceBack, replace, setBelong and the back
		// dialog.
		setSelfName("mall_info");

	}

	@Override
	public void onPause() {
		super.onPause();
		StatisticsAgent.onPause(StatisticsEnum.Page.Mall_Information.getValue());
		// Both dialogs are closed on pause; each cancel method checks isAdded first, so nothing
		// happens when neither is shown.
		cancelBackDialog();
		cancelListDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatisticsAgent.onResume(StatisticsEnum.Page.Mall_Information.getValue());
		// Replaces the null listener set in onCreateView; it is set again on each resume, so the
		// title's left button goes back from this page while it is visible.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mFragmentBackController.replaceBack("mall_info");
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle((String) getResources().getText(
				R.string.mallinfo_title));
		// Decoded before either branch below, because both call InitCursor, which needs the
		// bitmap's width.
		mMoveBitMap = BitmapFactory.decodeResource(getResources(),
				R.drawable.mallinfo_move);
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		// The null listener given here is replaced in onResume.
		mTitleController.setLeftButton("", R.drawable.title_left_btn_bg, null);
		View v = null;
		// First creation inflates and stores the view; after a detach the stored view is reused,
		// taken off its old parent so it can be returned again, and only the cursor position and
		// any still-missing data are redone.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.mallinfo_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
			InitCursor();
			if (!mDataInited && isMallDataAvail()) {
				initViewData();
			}
		}
		return v;
	}

	private void initView(View v) {
		// All four pages are inflated up front without a parent and kept in fields; the tabs swap
		// them in and out of mContainer, so each page keeps its filled content between switches.
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		mOverviewView = mInflater.inflate(
				R.layout.mallinfo_view_showoverview_layout, null);
		mTimeView = mInflater.inflate(R.layout.mallinfo_view_showtime_layout,
				null);
		mContactView = mInflater.inflate(
				R.layout.mallinfo_view_showcontact_layout, null);
		mCustomerView = mInflater.inflate(
				R.layout.mallinfo_view_showcustomer_layout, null);
		mScrollView = (ScrollView)v.findViewById(R.id.mallinfo_scrollview);
		mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mContainer = (LinearLayout) v.findViewById(R.id.content_container);
		mOverviewBtn = (TextView) v.findViewById(R.id.btn_overview);
		mOverviewBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The container tag holds the shown page index as an Integer, so tapping the
				// current tab does nothing. The order matters: mNowView is set before initViewData
				// because that method switches on it.
				if (((Integer) mContainer.getTag()).intValue() != OVERVIEW) {
					mContainer.removeAllViews();
					mContainer.addView(mOverviewView);
					mContainer.setTag(OVERVIEW);
					resetButtonBackground(OVERVIEW);
					onPageSelected(OVERVIEW);
					mNowView = OVERVIEW;
					initViewData();
				}
			}
		});
		mTimeBtn = (TextView) v.findViewById(R.id.btn_time);
		mTimeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same steps as the overview tab, for the business-hours page.
				if (((Integer) mContainer.getTag()).intValue() != TIME) {
					mContainer.removeAllViews();
					mContainer.addView(mTimeView);
					mContainer.setTag(TIME);
					resetButtonBackground(TIME);
					onPageSelected(TIME);
					mNowView = TIME;
					initViewData();
				}
			}
		});
		mContactBtn = (TextView) v.findViewById(R.id.btn_contact);
		mContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same steps, for the contact page.
				if (((Integer) mContainer.getTag()).intValue() != CONTACT) {
					mContainer.removeAllViews();
					mContainer.addView(mContactView);
					mContainer.setTag(CONTACT);
					resetButtonBackground(CONTACT);
					onPageSelected(CONTACT);
					mNowView = CONTACT;
					initViewData();
				}
			}
		});
		mCustomerBtn = (TextView) v.findViewById(R.id.btn_customer);
		mCustomerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same steps, for the customer-service page.
				if (((Integer) mContainer.getTag()).intValue() != CUSTOMER) {
					mContainer.removeAllViews();
					mContainer.addView(mCustomerView);
					mContainer.setTag(CUSTOMER);
					resetButtonBackground(CUSTOMER);
					onPageSelected(CUSTOMER);
					mNowView = CUSTOMER;
					initViewData();
				}
			}
		});
		// Overview is the initial page; the tag set here must exist before any tab click, since
		// the handlers unbox it.
		mContainer.addView(mOverviewView);
		mContainer.setTag(OVERVIEW);

		mCursor = (ImageView) v.findViewById(R.id.cursor);
		InitCursor();

		// isMallDataAvail also stores mMallInfo, which initViewData needs; mNowView is still
		// OVERVIEW here, so only the overview page is filled now.
		if (isMallDataAvail()) {
			mDataInited = true;
			initViewData();
		}

	}

	/**
	 * Returns true and caches Config's MallInfo in mMallInfo when present. Otherwise it shows the
	 * back dialog and returns false: the no-network text when ConnectionUtil reports no
	 * connection, the data-exception text when it reports one.
	 */
	private boolean isMallDataAvail() {
		if (Config.getInstance().getMallInfo() == null) {
			if (!ConnectionUtil.getInstance().isConnected()) {
				showBackDialog(this.getResources().getString(
						R.string.no_network_tips), "mall_info");
			} else {
				String alertMsg = this.getResources().getString(
						R.string.access_data_exception);
				showBackDialog(alertMsg, "mall_info");
			}
			return false;
		} else {
			mMallInfo = Config.getInstance().getMallInfo();
		}
		return true;
	}

	private void initViewData() {
		// Each case checks its own flag and mMallInfo, so repeated calls for an already filled
		// page do nothing.
		switch (mNowView) {
		case OVERVIEW:
			if (!mOverViewInited && mMallInfo != null) {
				TextView mOverview = (TextView) mOverviewView
						.findViewById(R.id.text);
				mOverview.setPadding(20, 6, 20, 20);
				mOverview.setText(mMallInfo.introduction);
				mOverViewInited = true;
			}
			break;
		case TIME:
			if (!mTimeInited && mMallInfo != null) {
				LinearLayout mTimellText = (LinearLayout) mTimeView
						.findViewById(R.id.showtimell);
				mTimellText.setOrientation(LinearLayout.VERTICAL);
				List<BusinessHours> bhList = mMallInfo.businessList;
				TextView labelView;
				TextView hoursView;
				// Each entry becomes a vertical pair of text views, label above hours, stacked in
				// showtimell; only the first pair has no top padding, so the list starts flush.
				for (int i = 0; i < bhList.size(); i++) {
					// split the opening time after the first ':' into label and hours
					int ind = bhList.get(i).opentime.indexOf(":");
					String mTextTime = bhList.get(i).opentime.substring(0,
							ind + 1);
					String mText = bhList.get(i).opentime.substring(ind + 1,
							bhList.get(i).opentime.length());
					LinearLayout time = new LinearLayout(getActivity());
					time.setOrientation(LinearLayout.VERTICAL);
					labelView = new TextView(getActivity());
					if (i == 0) {
						labelView.setPadding(10, 0, 10, 0);
					} else {
						labelView.setPadding(10, 20, 10, 0);
					}
					labelView.setText(mTextTime);
					labelView.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					time.addView(labelView);

					hoursView = new TextView(getActivity());
					hoursView.setPadding(0, 0, 0, 0);
					hoursView.setText(mText);
					hoursView.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					time.addView(hoursView);
					mTimellText.addView(time);
				}
				mTimeInited = true;
			}
			break;
		case CONTACT:
			if (!mContactInited && mMallInfo != null) {
				TextView mPhone = (TextView) mContactView
						.findViewById(R.id.call_text);
				// Phone and fax are shown in blue and, when tapped, start ACTION_CALL with a tel:
				// URI for their number; an exception from startActivity is caught inside the click
				// handler.
				mPhone.setText(mMallInfo.phone1);
				mPhone.setTextColor(Color.BLUE);
				mPhone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							Intent callboy = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + mMallInfo.phone1));
							MallInfoFragment.this.startActivity(callboy);
						} catch (Exception e) {
						}

					}
				});
				TextView mFax = (TextView) mContactView
						.findViewById(R.id.fax_text);
				mFax.setText(mMallInfo.fax);
				mFax.setTextColor(Color.BLUE);
				mFax.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							Intent callboy = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + mMallInfo.fax));
							MallInfoFragment.this.startActivity(callboy);
						} catch (Exception e) {
						}

					}
				});
				TextView mAddress = (TextView) mContactView
						.findViewById(R.id.address_text);
				// The four address parts are joined with no separator between them.
				mAddress.setText(mMallInfo.province + mMallInfo.city
						+ mMallInfo.district + mMallInfo.address);
				TextView mPostcode = (TextView) mContactView
						.findViewById(R.id.postcode_text);
				mPostcode.setText(mMallInfo.postalCode);

				mContactInited = true;
			}
			break;
		case CUSTOMER:
			// Also needs customerCenter. Without it the else branch below disables the place and
			// navigate buttons and leaves the flag false, so the page is tried again on its next
			// selection.
			if (!mCustomerInited && mMallInfo != null
					&& mMallInfo.customerCenter != null) {
				ImageButton mShowPlaceBtn = (ImageButton) mCustomerView
						.findViewById(R.id.show_place);
				mShowPlaceBtn.setEnabled(true);
				mShowPlaceBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// "1" becomes the command parameter sent to the map page; the navigate
						// button below sends "2".
						MallInfoFragment.this.showListDialog("1");

					}
				});
				ImageButton mDoNavigateBtn = (ImageButton) mCustomerView
						.findViewById(R.id.do_navigate);
				mDoNavigateBtn.setEnabled(true);
				mDoNavigateBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MallInfoFragment.this.showListDialog("2");

					}
				});
				TextView mShowInfo = (TextView) mCustomerView
						.findViewById(R.id.service_info);
				mShowInfo.setText(mMallInfo.customerCenter.introduction);
				TextView mPhone1 = (TextView) mCustomerView
						.findViewById(R.id.service_phone1);
				mPhone1.setText(mMallInfo.customerCenter.phone1);
				mPhone1.setTextColor(Color.BLUE);
				mPhone1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							Intent callboy = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + mMallInfo.customerCenter.phone1));
							MallInfoFragment.this.startActivity(callboy);
						} catch (Exception e) {
						}
					}
				});
				TextView mPhone2 = (TextView) mCustomerView
						.findViewById(R.id.service_phone2);
				mPhone2.setText(mMallInfo.customerCenter.phone2);
				mPhone2.setTextColor(Color.BLUE);
				mPhone2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							Intent callboy = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + mMallInfo.customerCenter.phone2));
							MallInfoFragment.this.startActivity(callboy);
						} catch (Exception e) {
						}
					}
				});
				TextView mFax1 = (TextView) mCustomerView
						.findViewById(R.id.service_fax);
				mFax1.setText(mMallInfo.customerCenter.fax);
				TextView mUrl = (TextView) mCustomerView
						.findViewById(R.id.service_url);
				mUrl.setText(mMallInfo.customerCenter.url);
				mUrl.setTextColor(Color.BLUE);
				mUrl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							Intent it = new Intent();
							it.setAction(Intent.ACTION_VIEW);
							it.setData(Uri
									.parse("http://" + mMallInfo.customerCenter.url));
							MallInfoFragment.this.startActivity(it);
						} catch (Exception e) {
						}
					}
				});
				TextView mBlog = (TextView) mCustomerView
						.findViewById(R.id.service_blog);
				mBlog.setText(mMallInfo.customerCenter.blog);
				LinearLayout.LayoutParams lp;
				LinearLayout addressLayout = (LinearLayout) mCustomerView
						.findViewById(R.id.address_layout);
				List<Location> locations = mMallInfo.customerCenter.locations;
				// One text view per location address, added to address_layout; each view's tag
				// holds its Location.
				for (int i = 0; i < locations.size(); i++) {
					Location location = locations.get(i);
					TextView tv = new TextView(getActivity());
					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(lp);
					tv.setText(location.address);
					tv.setTag(location);
					addressLayout.addView(tv);
				}

				mGalleryLayout = (GalleryWithIndicatorView) mCustomerView
						.findViewById(R.id.services_gallery_layout);
				List<Picture> mPictureList = mMallInfo.customerCenter.pictures;
				int pictureSize = mPictureList.size();
				if (pictureSize > 0) {
					// download pictures whose local file is missing
					for (int i = 0; i < mPictureList.size(); i++) {
						Picture picture = mPictureList.get(i);
						String localPath = picture.pictureLocal;
						if (!StringUtils.isBlank(localPath)) {
							if (!FileUtil.isFileExists(localPath)) {
								getCustomerPicture(picture);
							}
						}
					}
					// The gallery gets every local path at once, including files still being
					// fetched; each finished request posts to mHandler, which calls
					// refreshResource.
					String[] images = new String[pictureSize];
					for (int i = 0; i < pictureSize; i++) {
						images[i] = mPictureList.get(i).pictureLocal;
					}
					mGalleryLayout.setResource(images);
				}
				mCustomerInited = true;
			} else if (!mCustomerInited) {
				ImageButton mShowPlaceBtn = (ImageButton) mCustomerView
						.findViewById(R.id.show_place);
				mShowPlaceBtn.setEnabled(false);
				ImageButton mDoNavigateBtn = (ImageButton) mCustomerView
						.findViewById(R.id.do_navigate);
				mDoNavigateBtn.setEnabled(false);
			}
			break;
		}
	}

	public static final int GET_PICTURE = 1;
	/**
	 * A Handler built with no Looper binds to the Looper of the thread that constructs the
	 * fragment, so refreshResource runs there whatever thread the network listener calls back on.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_PICTURE: {
				mGalleryLayout.refreshResource();
			}
				break;
			}
		}
	};

	private void getCustomerPicture(final Picture picture) {
		// GET request of type image for the picture URL, given the picture's local path and tagged
		// with this page's name through setBelong.
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET",
				"image", new RequestParameter());
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("mall_info");
		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult msg) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult msg) {
				// Any failure except code 404 posts a gallery refresh, as a success does; a 404
				// posts nothing.
				if (msg.ex.getCode() != 404) {
					mHandler.obtainMessage(GET_PICTURE, picture)
							.sendToTarget();
				}
			}
		};
		Net.getInstance().get(message, listener);
	}

	@SuppressLint("NewApi")
	public void onPageSelected(int position) {
		Animation animation = null;
		// The cursor slides from the center of the old slot to the center of the new one, offset
		// by half its width. Example: mCursorW 270 and cursor width 60, moving from 0 to 2, runs
		// from 105 to 645 over 200 ms; fillAfter keeps it at the end.
		animation = new TranslateAnimation(mCursorW * mCurrIndex + mCursorW / 2
				- mCursor.getWidth() / 2, mCursorW * position + mCursorW / 2
				- mCursor.getWidth() / 2, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(200);
		mCursor.startAnimation(animation);
		// Recording the new index makes the next animation start where this one ends.
		mCurrIndex = position;
	}

	private void InitCursor() {
		// Places the cursor under mCurrIndex with a 1 ms animation, using the bitmap width.
		// Example: screen width 1080 gives slots of 270, and a 60-pixel bitmap at index 1 lands at
		// 270 + 135 - 30 = 375.
		mCursorW = ScreenUtil.getWidth() / 4;
		int offset = 0;
		int widthMove = mMoveBitMap.getWidth();

		offset = mCursorW * mCurrIndex + mCursorW / 2 - widthMove / 2;
		TranslateAnimation animation = new TranslateAnimation(0, offset, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(1);
		mCursor.startAnimation(animation);
	}

	/**
	 * Resets all four tabs to buttonbgcolor, then marks only the selected one with
	 * buttonbgcolorbg; any index other than 0, 1 or 2 marks the customer tab.
	 */
	private void resetButtonBackground(int i) {
		mOverviewBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		mTimeBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		mContactBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		mCustomerBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		if (i == OVERVIEW) {
			mOverviewBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		} else if (i == TIME) {
			mTimeBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		} else if (i == CONTACT) {
			mContactBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		} else {
			mCustomerBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		}
	}
	
	/**
	 * Sends the map page a command with a location's coordinates and its first u3dNames entry.
	 * With no locations nothing happens, one location goes straight to the map, and several open a
	 * reused list dialog of addresses to pick from.
	 */
	private void showListDialog(final String cmdType){
		final List<Location> locations = mMallInfo.customerCenter.locations;
		if(locations == null || locations.size() == 0){
			return;
		}
		if(locations.size() > 1){
			if (mListDlg == null) {
				mListDlg = MyListDialog.newInstance();
			}
			String [] arrAddr = new String[locations.size()];
			for (int i = 0; i < locations.size(); i++) {
				arrAddr[i] = locations.get(i).address;
			}
			mListDlg
					.setDatas(arrAddr);
			mListDlg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped row's ViewHolder position indexes the same locations list the
					// address array was built from, so both keep the same order.
					MyListDialog.MyListAdapter.ViewHolder vh = (MyListDialog.MyListAdapter.ViewHolder) v
							.getTag();
					Location location = mMallInfo.customerCenter.locations.get(vh.position);
					final Map<String, String> params = new HashMap<String, String>();
					params.put("command", cmdType);
					// id is sent empty, and the coordinates are turned into strings by
					// concatenation.
					params.put("id", "");
					params.put("locationX", location.locationX + "");
					params.put("locationY", location.locationY + "");
					params.put("locationZ", location.locationZ + "");
					params.put("u3dName", location.u3dNames.get(0));
					mFragmentController.replace("mall_info", "map", params);
					// The list dialog is closed after the replace call is made.
					cancelListDialog();
				}
			});
			mListDlg
					.setTitle(getActivity().getString(
							R.string.shopinfo_address_list_title));
			mListDlg.show(getFragmentManager(), "MyListDialog");
		}else{
			// A single location skips the dialog and builds the same parameters directly.
			Location location = locations.get(0);
			final Map<String, String> params = new HashMap<String, String>();
			params.put("command", cmdType);
			params.put("id", "");
			params.put("locationX", location.locationX + "");
			params.put("locationY", location.locationY + "");
			params.put("locationZ", location.locationZ + "");
			params.put("u3dName", location.u3dNames.get(0));
			mFragmentController.replace("mall_info", "map", params);
		}
	}
	/**
	 * dismissAllowingStateLoss lets the dismiss go ahead even if the activity's state has already
	 * been saved.
	 */
	protected void cancelListDialog() {
		if (mListDlg != null && mListDlg.isAdded()) {
			mListDlg.dismissAllowingStateLoss();
		}
	}
	/**
	 * One dialog instance is reused and shown only when not already added, so repeated failures do
	 * not stack dialogs; name is handed to the back controller for leaving this page.
	 */
	private void showBackDialog(String msg, String name) {
		if (mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}
		if (!mBackDlg.isAdded()) {
			mBackDlg.setTips(msg);
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}

	/**
	 * Only a dialog that is currently added is cancelled.
	 */
	private void cancelBackDialog() {
		if (mBackDlg != null && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}

	/**
	 * Must be called before onCreateView and onResume, which use the controller directly.
	 */
	public void setTitleController(TitleFragment.TitleController controller) {
		mTitleController = controller;
	}

	/**
	 * Used by showListDialog to open the map page.
	 */
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}

	/**
	 * Used by the title's left button and handed to the back dialog.
	 */
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller) {
		mFragmentBackController = controller;
	}

}
