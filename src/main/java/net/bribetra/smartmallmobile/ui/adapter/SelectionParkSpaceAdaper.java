/*
 * Lists ShopListData entries as parking-space rows, putting name into the space text and comment
 * into the distance text. A click switches from "selection_park_space" to "parking_space" with the
 * row's id and name. This happens only when the adapter was built with level
 * "selection_park_space" and a controller has been set. If setSelectedMark and setParent were
 * called, the parent search fragment's keyboard is hidden before the switch. Rows are recycled
 * through getView, createView and bindView using a ViewHolder tag.
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
import android.os.Handler;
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
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.SearchFragment;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;

public class SelectionParkSpaceAdaper extends BaseAdapter {

    public static final String TAG = "ShopListAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds copied references, so the lists passed to the constructors can change later without
     * affecting the rows.
     */
    private List<ShopListData> mLists = new ArrayList<ShopListData>();
    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

    private boolean mSelectedMark = false; // 用于跳转时隐藏键盘
    private FragmentBase mParentFragment = null; // 用于跳转时隐藏键盘

    /**
     * onClick compares this value with "selection_park_space", so any other level leaves clicks
     * without effect, and a null level throws NullPointerException once a controller is set and a
     * row is clicked.
     */
    private String mCategoryLevel;
    private Handler mHandler;

    public SelectionParkSpaceAdaper(Context context, List<ShopListData> lists, String level){
        mContext = context;
        mCategoryLevel = level;
        if (lists != null) {
            mLists.addAll(lists);
        }
        mInflater = LayoutInflater.from(mContext);
    }
    public SelectionParkSpaceAdaper(Context context, List<ShopListData> lists, String level, Handler handler){
        mContext = context;
        mHandler = handler;
        mCategoryLevel = level;
        if (lists != null) {
            mLists.addAll(lists);
        }
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * A null argument throws NullPointerException in addAll after the clear has already emptied
     * the adapter.
     */
    public void setData(ArrayList<ShopListData> lists) {
        mLists.clear();
        mLists.addAll(lists);
        notifyDataSetChanged();
    }

    public void addData(ArrayList<ShopListData> lists) {
        mLists.addAll(lists);
        notifyDataSetChanged();
    }

    public void clearData(){
        mLists.clear();
        notifyDataSetChanged();
    }

    /**
     * Nothing sets this flag back to false, and it only matters together with a parent set through
     * setParent.
     */
    public void setSelectedMark() {
        mSelectedMark = true;
    }

    /**
     * Returns the live internal list, and edits through it skip notifyDataSetChanged.
     */
    public List<ShopListData> getData() {
        return mLists;
    }

    @Override
    public int getCount() {
        return mLists.size();
    }

    /**
     * When the selected mark is on, the parent must be a SearchFragment, because onClick casts it.
     */
    public void setParent(FragmentBase parent) {
        mParentFragment = parent;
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
        // A non-null convertView came from createView, so bindView can rely on its ViewHolder tag.
        if(convertView == null){
            convertView = createView();
        }
        bindView(convertView,position);
        return convertView;
    }

    private View createView(){
        View view = mInflater.inflate(R.layout.selection_park_space_list_row, null);
        ViewHolder vh = new ViewHolder();

        vh.space = (TextView) view.findViewById(R.id.space);
        vh.icon = (ImageView) view.findViewById(R.id.image);
        vh.distance = (TextView)view.findViewById(R.id.distance);

        view.setTag(vh);
        return view;
    }

    private void bindView(View v , int position){
        final ShopListData entity = mLists.get(position);
        ViewHolder vh = (ViewHolder) v.getTag();

        // The click listener reads this field to find the entity shown by this recycled row.
        vh.position = position;
        vh.space.setText(entity.name);
        // The entity's comment field is what fills the distance text.
        vh.distance.setText(entity.comment);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragmentController != null) {
                    // The position is read at click time from the tag, which bindView keeps
                    // current.
                    ViewHolder vh = (ViewHolder) v.getTag();
                    ShopListData entity = mLists.get(vh.position);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", entity.id);
                    params.put("name", entity.name);
                    if (mCategoryLevel.equals("selection_park_space")) {
                        // 隐藏键盘
                        if (mSelectedMark && mParentFragment != null) {
                            ((SearchFragment) mParentFragment).hideSystemKeyBoard();
                        }
                        // id and name are passed to "parking_space" as its parameters.
                        mFragmentController.replace("selection_park_space",
                                "parking_space", params);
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
        private TextView space;
        private ImageView icon;
        private TextView distance;
        private int position;
    }
}
