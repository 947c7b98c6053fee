/*
 * Cache rule read from a reply.
 */
package net.bribetra.smartmallmobile.entity;

public class CacheInfo {
	/** CacheUtil.TYPE_VERSION or CacheUtil.TYPE_TTL */
	public String type;
	/** expiry date text "yyyy/MM/dd HH:mm:ss" */
	public String expire;
	/**
	 * In seconds; DataRequest adds it to the current time to get the expiry date.
	 */
	public int ttl;
	public String versionBuildId;
}
