/*
 * Creates a UnityPlayer inside map_unity_layout the first time its view is built, registers itself
 * with UnityInterface, and sends the command taken from its arguments. Later commands come through
 * setCommand. The player follows the fragment's lifecycle: onResume and onPause resume and pause
 * it, and onDestroy quits it and unregisters. It exists only after initView, so the methods that
 * drive it check mUnityPlayer for null.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.unity.UnityInterface;

/**
 * The 3D map. It hosts the Unity player view and hands the engine the command it was opened
 * with: "1" shows the place, "2" navigates to it, no command just shows the map. Leaving it asks
 * the engine first whether it consumes Back; the answer reaches
 * MainFragmentActivity.receiveIsBackKeyConsumed through UnityInterface.
 */
public class MapFragment extends FragmentBase {
	public static final String TAG = "MapFragment";

	private UnityPlayer mUnityPlayer = null;
	private Bundle mBundle = null;

	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

	/**
	 * params: "command", "id", "locationX", "locationY", "locationZ", "u3dName", or null.
	 */
	public static MapFragment newInstance(Map<String, String> params) {
		MapFragment f = new MapFragment();
		// A null map gives an empty bundle, which sendCommand turns into showMap.
		f.setArguments(toBundle(params));
		return f;
	}

	private static Bundle toBundle(Map<String, String> params) {
		Bundle bundle = new Bundle();
		if (params != null) {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				bundle.putString(key, params.get(key));
			}
		}
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("map");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle(getString(R.string.home_map));
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		// This overload sets the left button's text and background and leaves its listener null;
		// onResume supplies the listener.
		mTitleController.setLeftButton("", R.drawable.title_left_btn_bg, null);

		View v = null;
		if (!isDetach()) {
			v = inflater.inflate(R.layout.map_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	private void initView(View v) {
		FrameLayout layout = (FrameLayout) v.findViewById(R.id.map_unity_layout);
		// Created only when the view is first inflated; a reattach reuses the kept view, so the
		// engine is not started twice.
		mUnityPlayer = new UnityPlayer(getActivity());
		layout.addView(mUnityPlayer, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		UnityInterface.setMapFragment(this);

		// A bundle stored by setCommand before the view existed takes precedence over the
		// arguments.
		if (mBundle == null) {
			mBundle = getArguments();
		}
		sendCommand(mBundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title back asks the engine; when it does not consume Back, the map returns to the page
		// that opened it, or home.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeQueryBackConsumeToUnity();
			}
		});
		// The map shows no right button, so any listener left by another page is cleared.
		mTitleController.setRightButton((View.OnClickListener) null);
		if (mUnityPlayer != null) {
			mUnityPlayer.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mUnityPlayer != null) {
			mUnityPlayer.pause();
		}
	}

	/**
	 * Runs twice on the app exit path (once directly, once by the framework).
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
			// Nulled after quit, so the second onDestroy on the exit path skips quit.
			mUnityPlayer = null;
		}
		UnityInterface.removeMapFragment(this);
	}

	/**
	 * A new command for a map that already exists (it is reattached right after).
	 */
	public void setCommand(Map<String, String> params) {
		// Without a player the bundle is only stored, and initView sends it when the view is
		// built.
		mBundle = toBundle(params);
		if (mUnityPlayer != null) {
			sendCommand(mBundle);
		}
	}

	private void sendCommand(Bundle b) {
		// For example, command "2" with id and location strings calls navigate. A missing or other
		// command, such as "3", or a null bundle shows the map.
		String command = b == null ? null : b.getString("command");
		if ("1".equals(command)) {
			UnityInterface.showPlace(b.getString("id"), b.getString("locationX"),
					b.getString("locationY"), b.getString("locationZ"), b.getString("u3dName"));
		} else if ("2".equals(command)) {
			UnityInterface.navigate(b.getString("id"), b.getString("locationX"),
					b.getString("locationY"), b.getString("locationZ"), b.getString("u3dName"));
		} else {
			UnityInterface.showMap();
		}
	}

	/**
	 * Asks the engine whether it consumes Back; the answer comes back on the UI thread as
	 * MainFragmentActivity.receiveIsBackKeyConsumed.
	 */
	public void writeQueryBackConsumeToUnity() {
		UnityInterface.queryBackKeyConsumed();
	}

	/**
	 * A shop picked on the map (through UnityInterface); UI thread.
	 */
	public void openShopInfo(String id, String name) {
		Map<String, String> params = new HashMap<String, String>();
		// The picked shop goes to "shop_info" with its id and name as arguments, and "map" as the
		// page it was opened from.
		params.put("id", id);
		params.put("name", name);
		mFragmentController.replace("map", "shop_info", params);
	}

	public void setTitleController(TitleFragment.TitleController c) {
		mTitleController = c;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		mFragmentController = c;
	}
}
