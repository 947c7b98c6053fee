// Stand-in for com.unity3d.player.UnityPlayer, the Unity engine's player view that draws the
// mall's 3D map (the engine cannot be had here). It shows a plain placeholder with the last message
// the app sent it, and answers the back-key query with "not consumed".
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.bribetra.smartmallmobile.ui.unity.UnityInterface;

public class UnityPlayer extends FrameLayout {

	private static UnityPlayer sCurrent = null;

	private TextView mTextView;
	private String mLastMessage = "";

	public UnityPlayer(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0xCF, 0xE3, 0xD4));
		mTextView = new TextView(context);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setTextColor(Color.DKGRAY);
		addView(mTextView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		showText();
		sCurrent = this;
	}

	/**
	 * The engine's message entry: object, method and message as the app sends them.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		final UnityPlayer player = sCurrent;
		if (player == null) {
			return;
		}
		final String text = object + "." + method + "(" + message + ")";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				player.mLastMessage = text;
				player.showText();
			}
		});
		// The engine holds no state of its own here, so it never consumes Back.
		if ("QueryBackKeyConsumed".equals(method)) {
			UnityInterface.receiveIsBackKeyConsumed(false);
		}
	}

	private void showText() {
		mTextView.setText("3D地图 (Unity stand-in)\n" + mLastMessage);
	}

	// Nothing runs in the stand-in, so there is nothing to pause or resume.
	public void pause() {
	}

	public void resume() {
	}

	public void quit() {
		if (sCurrent == this) {
			sCurrent = null;
		}
	}
}
