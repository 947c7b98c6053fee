/*
 * Shows FoodListData rows with a name and a cached picture, and a click switches from "food_list"
 * to "food_info", passing the row's id and name. It never requests a download itself and only
 * shows the bitmap that Cache returns for the stored local path. Rows are recycled: createView
 * tags each new row with a ViewHolder once, and bindView refills it for every position.
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import net.bribetra.smartmallmobile.entity.FoodListData;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.cache.Cache;

public class FoodListAdapter extends BaseAdapter {

    public static final String TAG = FoodListAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds copied element references, so changes to the list given to the constructor do not
     * reach the adapter.
     */
    private List<FoodListData> mLists = new ArrayList<FoodListData>();

    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

    public FoodListAdapter(Context context, List<FoodListData> lists){
        mContext = context;
        if (lists != null) {
            mLists.addAll(lists);
        }
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * A null argument throws NullPointerException in addAll after the clear has already emptied
     * the adapter.
     */
    public void setData(ArrayList<FoodListData> lists) {
        mLists.clear();
        mLists.addAll(lists);
        notifyDataSetChanged();
    }

    public void addData(ArrayList<FoodListData> lists) {
        mLists.addAll(lists);
        notifyDataSetChanged();
    }

    public void clearData(){
        mLists.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, and changes made through it skip notifyDataSetChanged.
     */
    public List<FoodListData> getData() {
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
        // A non-null convertView was built by createView earlier, so it already carries the
        // ViewHolder tag that bindView casts.
        if(convertView == null){
            convertView = createView();
        }
        bindView(convertView,position);
        return convertView;
    }

    private View createView(){
        View view = mInflater.inflate(R.layout.shop_list_row, null);
        ViewHolder vh = new ViewHolder();

        vh.image = (ImageView) view.findViewById(R.id.image);
        vh.name = (TextView) view.findViewById(R.id.name);

        view.setTag(vh);
        return view;
    }

    private void bindView(View v , int position){
        FoodListData entity = mLists.get(position);
        ViewHolder vh = (ViewHolder) v.getTag();
        // The click listener reads this field, so it must be refreshed on every bind of a recycled
        // row.
        vh.position = position;

        vh.name.setText(entity.name);
        // The image is replaced only when Cache returns a non-null bitmap; otherwise the view
        // keeps whatever it showed last.
        Bitmap bm = Cache.getInstance().getBitmap(entity.picture.pictureLocal,
                "food_list_image", R.drawable.shop_list_default_icon);
        if (null != bm) {
            vh.image.setImageBitmap(bm);
        }

        // The listener is replaced on each bind, so a reused row never keeps the handler of its
        // former entity.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until setFragmentReplaceController has been called.
                if (mFragmentController != null) {
                    ViewHolder vh = (ViewHolder) v.getTag();
                    FoodListData entity = mLists.get(vh.position);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", entity.id);
                    params.put("name", entity.name);
                    mFragmentController.replace("food_list",
                            "food_info", params);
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
        private TextView name;
        private int position;
    }
}
