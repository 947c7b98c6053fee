/*
 * Outgoing calls are static, fire-and-forget string messages. showPlace and navigate join their
 * five fields with commas, turning null into empty. queryBackKeyConsumed gets its answer later
 * through a callback rather than as a return value. Incoming calls keep no state beyond the
 * MapFragment held in sMapFragment, which is read when each posted task runs. Back answers go to
 * the page's MainFragmentActivity, and shop picks go to the page itself.
 */
package net.bribetra.smartmallmobile.ui.unity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.unity3d.player.UnityPlayer;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.MapFragment;

/**
 * The bridge to the Unity map engine, both ways. The app's calls go out as
 * UnityPlayer.UnitySendMessage to the engine object UNITY_OBJECT. The engine calls back the static
 * receive methods below from its own thread; they continue on the UI thread through the map page
 * that registered itself.
 */
public class UnityInterface {
	public static final String TAG = "UnityInterface";

	/** The engine object that takes the app's messages. */
	public static final String UNITY_OBJECT = "MapController";
	/** Show the whole map; message "". */
	public static final String METHOD_SHOW_MAP = "ShowMap";
	/** Show a place; message "id,locationX,locationY,locationZ,u3dName". */
	public static final String METHOD_SHOW_PLACE = "ShowPlace";
	/** Navigate to a place; message as METHOD_SHOW_PLACE. */
	public static final String METHOD_NAVIGATE = "Navigate";
	/** Asks whether the engine consumes Back; answered through receiveIsBackKeyConsumed. */
	public static final String METHOD_QUERY_BACK = "QueryBackKeyConsumed";

	/**
	 * At most one map page at a time; registering a second replaces the first.
	 */
	private static MapFragment sMapFragment = null;

	public static void setContext(Context context) {
	}

	/**
	 * The map page registers itself when it builds the engine view, and unregisters on destroy.
	 */
	public static void setMapFragment(MapFragment f) {
		sMapFragment = f;
	}

	public static void removeMapFragment(MapFragment f) {
		// Compared by identity, so a page destroyed after its replacement registered does not
		// clear the replacement.
		if (sMapFragment == f) {
			sMapFragment = null;
		}
	}

	public static void showMap() {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, METHOD_SHOW_MAP, "");
	}

	public static void showPlace(String id, String x, String y, String z, String u3dName) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, METHOD_SHOW_PLACE, place(id, x, y, z, u3dName));
	}

	public static void navigate(String id, String x, String y, String z, String u3dName) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, METHOD_NAVIGATE, place(id, x, y, z, u3dName));
	}

	public static void queryBackKeyConsumed() {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, METHOD_QUERY_BACK, "");
	}

	private static String place(String id, String x, String y, String z, String u3dName) {
		// E.g. ("12", "1.5", null, "0", "GateA") gives "12,1.5,,0,GateA".
		return text(id) + "," + text(x) + "," + text(y) + "," + text(z) + "," + text(u3dName);
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Called by the engine with its answer to METHOD_QUERY_BACK.
	 */
	public static void receiveIsBackKeyConsumed(final boolean isConsumed) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Read on the UI thread when the task runs, so a page removed between the engine
				// call and now drops the answer.
				MapFragment f = sMapFragment;
				if (f == null) {
					return;
				}
				FragmentActivity activity = f.getActivity();
				// Only a MainFragmentActivity handles the answer; a page not attached to an
				// activity returns null here, and the answer is dropped.
				if (activity instanceof MainFragmentActivity) {
					((MainFragmentActivity) activity).receiveIsBackKeyConsumed(isConsumed);
				}
			}
		});
	}

	/**
	 * Called by the engine when the user picks a shop on the map.
	 */
	public static void receiveSelectedShop(final String id, final String name) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				MapFragment f = sMapFragment;
				if (f != null) {
					f.openShopInfo(id, name);
				}
			}
		});
	}
}
