/*
 * Shows Offers rows with main_title and a picture, and several screens share it, told apart by the
 * type string passed to the constructor. A picture with no file on disk is requested by posting
 * R.id.getoff_picture to the caller's Handler, and the bitmap is read from Cache. A click maps the
 * screen type to a target fragment and asks the controller to switch, passing id and main_title.
 * If setSelectedMark and setParent were called, the parent search fragment's keyboard is hidden
 * before the switch.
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
import net.bribetra.smartmallmobile.entity.Offers;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.SearchFragment;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class OffersAdapter extends BaseAdapter {

    public static final String TAG = OffersAdapter.class.getSimpleName();

    private Context mContext;
    private Handler mHandler;
    private LayoutInflater mInflater;
    private List<Offers> mLists = new ArrayList<Offers>();

    /**
     * onClick compares this value with "offers", "events_list", "offers_info", "events_info" and
     * "search"; any other value makes clicks do nothing, and it must be non-null once a controller
     * is set, because equals is called on it.
     */
    private String mFragmentType; // 区分是 offers 还是 events ;
    /**
     * Only setSelectedMark changes this flag, to true, and nothing sets it back to false.
     */
    private boolean mSelectedMark = false;
    /**
     * When mSelectedMark is true, this must be a SearchFragment, because onClick casts it before
     * hiding the keyboard.
     */
    private FragmentBase mParentFragment = null;
    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

    public OffersAdapter(Context context, List<Offers> lists, String type, Handler handler){
        mContext = context;
        mHandler = handler;
        mFragmentType = type;
        if (lists != null) {
            mLists.addAll(lists);
        }
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * This method appends without clearing, so calling it twice with the same 5 items gives 10
     * rows; calling clearData first replaces the rows instead.
     */
    public void setData(ArrayList<Offers> lists) {
        mLists.addAll(lists);
        notifyDataSetChanged();
    }

    public void clearData(){
        mLists.clear();
        notifyDataSetChanged();
    }

    public List<Offers> getData() {
        return mLists;
    }
    @Override
    public int getCount() {
        return mLists.size();
    }

    public void setParent(FragmentBase parent) {
        mParentFragment = parent;
    }

    public void setSelectedMark() {
        mSelectedMark = true;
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
        if(convertView == null){
            convertView = createView();
        }
        bindView(convertView,position);
        return convertView;
    }

    private View createView(){
        View view = mInflater.inflate(R.layout.offers_list_row, null);
        ViewHolder vh = new ViewHolder();

        vh.image = (ImageView) view.findViewById(R.id.image);
        vh.title = (TextView) view.findViewById(R.id.title);

        view.setTag(vh);
        return view;
    }

    private void bindView(View v, int position){
        final Offers entity = mLists.get(position);
        ViewHolder vh = (ViewHolder) v.getTag();
        // Saved so the click listener can find the entity shown by this recycled view.
        vh.position = position;
        vh.title.setText(entity.main_title);

        /*********************** 加载图片，首先判断本地是否有缓存 ****************************/
        String picLocalHas = entity.picture.pictureLocal;
        // A download is requested only when a local path is set, no file exists there yet, and the
        // thread pool does not report the URL as already queued.
        if (!StringUtils.isBlank(picLocalHas)
                && !FileUtil.isFileExists(picLocalHas)
                && !DefaultThreadPool.getInstance().isAddedQueue(entity.picture.pictureUrl)) {
            // 需要异步获取网络图片
            Message msg = mHandler.obtainMessage(R.id.getoff_picture, entity.picture);
            msg.sendToTarget();
        }
        // The image is set only for a non-null bitmap, so otherwise a recycled row keeps its
        // previous picture.
        Bitmap bm = Cache.getInstance().getBitmap(entity.picture.pictureLocal,
                "offers_image", R.drawable.enent_default_img);
        if (null != bm) {
            vh.image.setImageBitmap(bm);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到本一级 Offers | Events Info
                if (mFragmentController != null) {
                    // The position is read from the tag at click time, so the click reflects the
                    // row's latest bind.
                    ViewHolder vh = (ViewHolder) v.getTag();
                    Offers entity = mLists.get(vh.position);

                    Map<String,String> params = new HashMap<String,String>();
                    params.put("id", entity.id);
                    params.put("main_title", entity.main_title);

                    // An empty string means the type has no mapping; for example, "events_list"
                    // maps to "events_info", so the switch becomes replace("events_list",
                    // "events_info", params).
                    String replaceFragment = "";
                    if (mFragmentType.equals("offers")) {
                        replaceFragment = "offers_info";
                    } else if (mFragmentType.equals("events_list")) {
                        replaceFragment = "events_info";
                    } else if (mFragmentType.equals("offers_info")) {
                        replaceFragment = "offers_info_sub";
                    } else if (mFragmentType.equals("events_info")) {
                        replaceFragment = "events_info_sub";
                    }

                    // The keyboard is hidden before replace so that it does not stay open over the
                    // new fragment.
                    if (StringUtils.isNotBlank(replaceFragment)) {
                        if (mSelectedMark && mParentFragment != null) {
                            ((SearchFragment) mParentFragment).hideSystemKeyBoard();
                        }
                        mFragmentController.replace(mFragmentType, replaceFragment, params);
                    } else if (mFragmentType.equals("search")) {
                        if (mSelectedMark && mParentFragment != null) {
                            ((SearchFragment) mParentFragment).hideSystemKeyBoard();
                        }
                        mFragmentController.replace("search",
                                "offers_info", params);
                    }
                }
            }
        });
    }

    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c){
        mFragmentController = c;
    }

    /**
     * 定义ViewHolder 提升性能，减少当前View 中findById(...) 次数
     *
     */
    private class ViewHolder{
        private ImageView image;
        private TextView title;
        private int position;
    }
}
