/*
 * Keeps one shared list of notification entries. getInstance returns null until newInstance has
 * run.
 */
package net.bribetra.smartmallmobile.entity;

import android.content.Context;

import java.util.ArrayList;

public class nitices {
	private ArrayList<nitificationdate> mLists;
	private static nitices mNitices = null;
	public static nitices getInstance() {
		return mNitices;
	}
	public static void newInstance(Context context) {
		mNitices = new nitices(context);
	}
	public nitices(Context context) {
		mLists = new ArrayList<nitificationdate>();
	}
	
	/**
	 * An entry with the same title and desc is dropped first, so a repeat moves to the end. Stored
	 * titles and descs must be non-null, since equals is called on them.
	 */
	public void setData(nitificationdate nit) {
		for (int i = 0; i < mLists.size(); i++) {
			if (mLists.get(i).title.equals(nit.title) && mLists.get(i).desc.equals(nit.desc)) {
				mLists.remove(i);
				break;
			}
		}
		mLists.add(nit);
	}
	public ArrayList<nitificationdate> getData() {
		return mLists;
	}
}
