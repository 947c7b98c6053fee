/*
 * One opening-hours entry, filled from OpenTime and serialized as part of MallInfo.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class BusinessHours implements Serializable {
	private static final long serialVersionUID = 1L;
	/** "<label>:<hours>", split at the first ':' for display. */
	public String opentime;
}
