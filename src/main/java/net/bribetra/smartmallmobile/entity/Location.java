/*
 * One place of a shop, with coordinates, an address, a navigation flag and u3dNames. u3dNames
 * starts as an empty list that MallInfoUtility fills from U3dNames.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Location implements Serializable {
	private static final long serialVersionUID = 1L;
	public double locationX;
	public double locationY;
	public double locationZ;
	public String address;
	public boolean mobileNavigation;
	public List<String> u3dNames;

	public Location() {
		this.u3dNames = new ArrayList<String>();
	}
}
