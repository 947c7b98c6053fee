/*
 * JsonGenerator writes it as {"remoteDevice":{"MAC":...}}.
 */
package net.bribetra.smartmallmobile.entity;

import net.bribetra.smartmallmobile.config.Config;

/**
 * Device registration body.
 */
public class RemoteDevice {
	public Config.Phone remoteDevice;
}
