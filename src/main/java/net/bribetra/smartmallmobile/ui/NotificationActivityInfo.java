/*
 * Shows one notice's title and text from the launching intent's extras in
 * notification_info_layout, with no window title bar.
 */
package net.bribetra.smartmallmobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import net.bribetra.smartmallmobile.R;

/**
 * One notice: its title and text, from the extras "title" and "desc" that
 * NirificationextendsAdaper passes.
 */
public class NotificationActivityInfo extends Activity {
	public static final String TAG = "NotificationActivityInfo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, since Android throws if a window feature is requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_info_layout);

		((TextView) findViewById(R.id.notification_info_title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.notification_info_text)).setText(getIntent().getStringExtra("desc"));
	}
}
