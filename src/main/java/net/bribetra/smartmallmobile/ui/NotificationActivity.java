/*
 * Shows the notices held by the nitices singleton in a ListView through NirificationextendsAdaper,
 * and gives the adapter the current data again on every resume.
 */
package net.bribetra.smartmallmobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.entity.nitices;
import net.bribetra.smartmallmobile.ui.adapter.NirificationextendsAdaper;

/**
 * Opened from the network-state notification: the list of recorded notices. A row opens
 * NotificationActivityInfo.
 */
public class NotificationActivity extends Activity {
	public static final String TAG = "NotificationActivity";

	private NirificationextendsAdaper mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_layout);
		ListView listView = (ListView) findViewById(R.id.notification_list);
		// Given the data here; onResume, which always follows onCreate, passes it again.
		mAdapter = new NirificationextendsAdaper(this, nitices.getInstance().getData());
		listView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Notices recorded while the list was away are read again here.
		mAdapter.setData(nitices.getInstance().getData());
	}
}
