/*
 * Dialog fragment showing a title and a list of strings. The adapter reads the dialog's mDatas and
 * mOnClickListener directly, so setDatas and setOnClickListener only need to notify an existing
 * adapter. Values given before the view exists are applied when onCreateView builds it.
 */
package net.bribetra.smartmallmobile.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.bribetra.smartmallmobile.R;

/**
 * A titled list of strings. A row tap calls the listener with the row view, whose tag is a
 * MyListAdapter.ViewHolder holding the row position. The caller closes the dialog itself.
 */
public class MyListDialog extends DialogFragment {
	public static final String TAG = "MyListDialog";

	private String[] mDatas = new String[0];
	private String mTitle = "";
	private View.OnClickListener mOnClickListener = null;
	private TextView mTitleTv = null;
	/**
	 * Exists only between onCreateView and onDestroyView; it is null outside that window, which
	 * the setters check.
	 */
	private MyListAdapter mAdapter = null;

	public static MyListDialog newInstance() {
		return new MyListDialog();
	}

	public void setDatas(String[] items) {
		mDatas = items;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void setOnClickListener(View.OnClickListener l) {
		mOnClickListener = l;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void setTitle(String title) {
		mTitle = title;
		if (mTitleTv != null) {
			mTitleTv.setText(mTitle);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_list, container, false);
		mTitleTv = (TextView) v.findViewById(R.id.dialog_title);
		mTitleTv.setText(mTitle);
		mAdapter = new MyListAdapter(inflater);
		((ListView) v.findViewById(R.id.dialog_list)).setAdapter(mAdapter);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mTitleTv = null;
		// Clearing the adapter stops the setters from notifying a list that is no longer shown.
		mAdapter = null;
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mDatas.length;
		}

		@Override
		public Object getItem(int position) {
			return mDatas[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dialog_list_row, parent, false);
				vh = new ViewHolder();
				vh.text = (TextView) convertView.findViewById(R.id.dialog_row_text);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Set on every bind because recycled rows move between positions; a view first bound
			// at 0 and reused at 5 then reports 5 to the listener.
			vh.position = position;
			vh.text.setText(mDatas[position]);
			// Reassigned on every bind, so a listener set after the rows were built reaches them
			// once the notify rebinds them.
			convertView.setOnClickListener(mOnClickListener);
			return convertView;
		}

		public class ViewHolder {
			/**
			 * Public so the click listener can read which item was tapped from the row's tag.
			 */
			public int position;
			private TextView text;
		}
	}
}
