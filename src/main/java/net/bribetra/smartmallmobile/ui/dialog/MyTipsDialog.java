/*
 * Dialog fragment showing one tip text with an OK button that only dismisses it; the text is kept
 * in a field so it survives the view being rebuilt.
 */
package net.bribetra.smartmallmobile.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bribetra.smartmallmobile.R;

/**
 * An information popup with one button that only closes it.
 */
public class MyTipsDialog extends DialogFragment {
	public static final String TAG = "MyTipsDialog";

	private String mTips = "";
	private TextView mTipsTv = null;

	public static MyTipsDialog newInstance() {
		return new MyTipsDialog();
	}

	/**
	 * May be called before the view exists; the text is applied when it is built.
	 */
	public void setTips(String tips) {
		mTips = tips;
		if (mTipsTv != null) {
			mTipsTv.setText(mTips);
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
		View v = inflater.inflate(R.layout.dialog_tips, container, false);
		mTipsTv = (TextView) v.findViewById(R.id.dialog_message);
		mTipsTv.setText(mTips);
		v.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The state-loss variant lets the dialog close even when the activity has already
				// saved its state.
				dismissAllowingStateLoss();
			}
		});
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so setTips never writes into a view that is no longer shown; the stored text is
		// used on the next build.
		mTipsTv = null;
	}
}
