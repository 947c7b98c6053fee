/*
 * Answers every TabHost tab with a new empty View of zero minimum size, built from the stored
 * context. The tab tag is ignored, so all tabs get the same placeholder.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Empty content for the TabHost tabs; the pages themselves live in R.id.content.
 */
public class DummyTabContent implements TabHost.TabContentFactory {
	public static final String TAG = "DummyTabContent";

	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		View v = new View(mContext);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
