/*
 * Lists nitificationdate entries by title, and tapping a row opens NotificationActivityInfo with
 * the entry's title, desc and type as intent extras. Both constructors fill the adapter in the
 * same way. Rows are recycled: getView reuses a passed-in view, createView tags a new one with a
 * ViewHolder, and bindView refills it.
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.entity.nitificationdate;
import net.bribetra.smartmallmobile.ui.NotificationActivityInfo;

public class NirificationextendsAdaper extends BaseAdapter {

    public static final String TAG = NirificationextendsAdaper.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Filled with copied references, so the caller's list can change later without affecting the
     * rows.
     */
    private List<nitificationdate> mLists = new ArrayList<nitificationdate>();

    public NirificationextendsAdaper(Context context, List<nitificationdate> lists){
        mContext = context;
        if (lists != null) {
            mLists.addAll(lists);
        }
        mInflater = LayoutInflater.from(mContext);
    }

    public NirificationextendsAdaper(Context context, List<nitificationdate> lists,String level){
        mContext = context;
        if (lists != null) {
            mLists.addAll(lists);
        }
        mInflater = LayoutInflater.from(mContext);
    }


    /**
     * A null argument throws NullPointerException in addAll after the adapter has already been
     * cleared.
     */
    public void setData(ArrayList<nitificationdate> lists) {
        mLists.clear();
        mLists.addAll(lists);
        notifyDataSetChanged();
    }

    public void addData(ArrayList<nitificationdate> lists) {
        mLists.addAll(lists);
        notifyDataSetChanged();
    }

    public void clearData(){
        mLists.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, and edits through it are not followed by
     * notifyDataSetChanged.
     */
    public List<nitificationdate> getData() {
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
        // Only views that came from createView arrive here, so the ViewHolder tag is always
        // present.
        if(convertView == null){
            convertView = createView();
        }
        bindView(convertView,position);
        return convertView;
    }

    private View createView(){
        View view = mInflater.inflate(R.layout.nitification_ui, null);
        ViewHolder vh = new ViewHolder();
        vh.name = (TextView) view.findViewById(R.id.title);

        view.setTag(vh);
        return view;
    }

    private void bindView(View v , int position){
        // The entity is captured as final, so the listener opens the entry bound now, and the next
        // bind replaces that listener for the row's new entry.
        final nitificationdate entity = mLists.get(position);
        ViewHolder vh = (ViewHolder) v.getTag();
        vh.position = position;
        vh.name.setText(entity.title);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras use the keys "title", "desc" and "type", which the receiving activity
                // must read with the same names; the activity is started from the context given to
                // the constructor.
                Intent intent =new Intent(mContext,NotificationActivityInfo.class);
                intent.putExtra("title",entity.title);
                intent.putExtra("desc",entity.desc);
                intent.putExtra("type",entity.type);

                mContext.startActivity(intent);

            }
        });

    }

    /**
     * 定义ViewHolder 提升性能，减少当前View 中findById(...) 次数
     *
     */
    private class ViewHolder{
        private TextView name;
        private int position;
    }
}
