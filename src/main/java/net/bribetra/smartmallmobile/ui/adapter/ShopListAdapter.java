/*
 * Backs a ListView of shops. getView recycles row views through a ViewHolder. bindView sets the
 * name, posts a download request for a missing picture to the owner's Handler, and shows the
 * cached bitmap or a default icon. A tap reads the row's stored position and asks the replace
 * controller to open the shop's details page.
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.entity.ShopListData;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.SearchFragment;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

/**
 * Lists ShopListData rows with a name and picture. A tap opens "shop_info" with the shop's id and
 * name, from the page named by level ("shop_list" or "search").
 */
public class ShopListAdapter extends BaseAdapter {

	public static final String TAG = "ShopListAdapter";

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * A private copy: the constructor and setData add the caller's items here, so later edits to
	 * the caller's list are not seen.
	 */
	private List<ShopListData> mLists = new ArrayList<ShopListData>();
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

	private boolean mSelectedMark = false; // 用于跳转时隐藏键盘
	private FragmentBase mParentFragment = null; // 用于跳转时隐藏键盘

	/**
	 * Page name sent with every tap as the page being replaced.
	 */
	private String mCategoryLevel;
	private Handler mHandler; // 用于异步下载图片

	/**
	 * Items are copied, and a null list gives an empty adapter. The handler receives picture
	 * download requests as R.id.getshop_picture messages carrying the Picture.
	 */
	public ShopListAdapter(Context context, List<ShopListData> lists, String level, Handler handler) {
		mContext = context;
		mHandler = handler;
		mCategoryLevel = level;
		if (lists != null) {
			mLists.addAll(lists);
		}
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Clears, refills and redraws; passing an empty list leaves no rows.
	 */
	public void setData(ArrayList<ShopListData> lists) {
		mLists.clear();
		mLists.addAll(lists);
		notifyDataSetChanged();
	}

	/**
	 * Once set, a tap hides the keyboard through the parent, which must then be a SearchFragment.
	 */
	public void setSelectedMark() {
		mSelectedMark = true;
	}

	public void setParent(FragmentBase parent) {
		mParentFragment = parent;
	}

	@Override
	public int getCount() {
		return mLists.size();
	}

	@Override
	public Object getItem(int position) {
		return mLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only rows with no view to recycle are inflated; recycled ones keep their holder.
		if (convertView == null) {
			convertView = createView();
		}
		bindView(convertView, position);
		return convertView;
	}

	private View createView() {
		View view = mInflater.inflate(R.layout.shop_list_row, null);
		ViewHolder vh = new ViewHolder();

		vh.image = (ImageView) view.findViewById(R.id.image);
		vh.name = (TextView) view.findViewById(R.id.name);

		// Tagging the view with its holder lets bindView and the tap handler reach the row's views
		// without findViewById.
		view.setTag(vh);
		return view;
	}

	private void bindView(View v, int position) {
		ShopListData entity = mLists.get(position);
		ViewHolder vh = (ViewHolder) v.getTag();
		// Rebinding a recycled row overwrites the stored position, so the tap always uses the
		// row's current item.
		vh.position = position;

		vh.name.setText(entity.name);

		// A download is requested only when a local path is set, the file is missing and the URL
		// is not already queued.
		String picLocalHas = entity.picture.pictureLocal;
		if (!StringUtils.isBlank(picLocalHas)
				&& !FileUtil.isFileExists(picLocalHas)
				&& !DefaultThreadPool.getInstance().isAddedQueue(entity.picture.pictureUrl)) {
			Message msg = mHandler.obtainMessage(R.id.getshop_picture, entity.picture);
			msg.sendToTarget();
		}
		// Cached under "shop_list_image" with the shop default icon; when the cache returns null,
		// the ImageView keeps its previous image.
		Bitmap bm = Cache.getInstance().getBitmap(entity.picture.pictureLocal,
				"shop_list_image", R.drawable.shop_list_default_icon);
		if (null != bm) {
			vh.image.setImageBitmap(bm);
		}

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no replace controller set, a tap is ignored.
				if (mFragmentController != null) {
					ViewHolder vh = (ViewHolder) v.getTag();
					ShopListData entity = mLists.get(vh.position);
					Map<String, String> params = new HashMap<String, String>();
					params.put("id", entity.id);
					params.put("name", entity.name);
					if (mSelectedMark && mParentFragment != null) {
						((SearchFragment) mParentFragment).hideSystemKeyBoard();
					}
					// Always opens "shop_info", whatever the level, with the shop's id and name as
					// arguments.
					mFragmentController.replace(mCategoryLevel, "shop_info", params);
				}
			}
		});
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		mFragmentController = c;
	}

	private class ViewHolder {
		private ImageView image;
		private TextView name;
		private int position;
	}
}
