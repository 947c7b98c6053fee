/*
 * Shows ShopCategory rows, each with a name and a picture, and turns a row click into a switch
 * from the "food_category" fragment to "food_list". getView reuses a row view when one is passed
 * in. Otherwise createView inflates a row and tags it with a ViewHolder, and bindView then fills
 * the row. A picture with no file on disk is requested by posting a message to the caller's
 * Handler, and the bitmap itself is read from Cache. Clicks navigate only after
 * setFragmentReplaceController has supplied a controller.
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
import net.bribetra.smartmallmobile.entity.ShopCategory;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class FoodAdapter extends BaseAdapter {

    public static final String TAG = FoodAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The adapter keeps its own list, and the constructor and data methods copy element references
     * into it, so later changes to the caller's list do not show up here.
     */
    private List<ShopCategory> mLists = new ArrayList<ShopCategory>();

    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

    /**
     * Receives R.id.get_picture messages from bindView, so it must be non-null whenever a row's
     * picture file is missing.
     */
    private Handler mHandler; // 用于异步下载图片

    public FoodAdapter(Context context, List<ShopCategory> lists, Handler handler) {
        mContext = context;
        mHandler = handler;
        if (lists != null) {
            mLists.addAll(lists);
        }
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Clears first and then copies, so a null argument makes addAll throw NullPointerException
     * after the adapter has already been emptied.
     */
    public void setData(ArrayList<ShopCategory> lists) {
        mLists.clear();
        mLists.addAll(lists);
        notifyDataSetChanged();
    }

    public void addData(ArrayList<ShopCategory> lists) {
        mLists.addAll(lists);
        notifyDataSetChanged();
    }

    public void clearData() {
        mLists.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, and edits made through it are not followed by
     * notifyDataSetChanged.
     */
    public List<ShopCategory> getData() {
        return mLists;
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView();
        }
        bindView(convertView, position);
        return convertView;
    }

    private View createView() {
        View view = mInflater.inflate(R.layout.food_first_row, null);
        ViewHolder vh = new ViewHolder();

        vh.image = (ImageView) view.findViewById(R.id.image);
        vh.name = (TextView) view.findViewById(R.id.name);

        view.setTag(vh);
        return view;
    }

    private void bindView(View v, final int position) {
        final ShopCategory entity = mLists.get(position);
        ViewHolder vh = (ViewHolder) v.getTag();
        // Storing the position on the holder lets the click listener find the entity this recycled
        // view currently shows.
        vh.position = position;

        vh.name.setText(entity.name);

        /*********************** 加载图片，首先判断本地是否有缓存 ****************************/
        String picLocalHas = entity.picture.pictureLocal;
        // A download is requested only when a local path is set, no file exists there yet, and the
        // thread pool does not report the URL as already queued.
        if (!StringUtils.isBlank(picLocalHas)
                && !FileUtil.isFileExists(picLocalHas)
                && !DefaultThreadPool.getInstance().isAddedQueue(entity.picture.pictureUrl)) {
            // 需要异步获取网络图片
            Message msg = mHandler.obtainMessage(R.id.get_picture, entity.picture);
            msg.sendToTarget();
        }
        // Cache is read even right after a download request, and the image is set only for a
        // non-null bitmap, so otherwise a recycled row keeps the picture of its previous entity.
        Bitmap bm = Cache.getInstance().getBitmap(entity.picture.pictureLocal,
                "food_category_image", R.drawable.shop_caregory_default_icon);
        if (null != bm) {
            vh.image.setImageBitmap(bm);
        }

        // A new listener is set on every bind and replaces the one left from the row's previous
        // entity.
        v.setOnClickListener(new View.OnClickListener() {
            // 跳转到下一级 FoodList
            @Override
            public void onClick(View v) {

                // Without a controller, clicks do nothing.
                if (mFragmentController != null) {
                    ViewHolder vh = (ViewHolder) v.getTag();
                    // The position comes from the tag at click time, not from the bindView
                    // argument.
                    ShopCategory entity = mLists.get(vh.position);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", entity.id);
                    params.put("name", entity.name);
                    mFragmentController.replace("food_category",
                            "food_list", params);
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
