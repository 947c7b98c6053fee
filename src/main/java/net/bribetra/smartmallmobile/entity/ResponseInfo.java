/*
 * Status of a reply; DataRequest accepts only code 100 and fails with any other code and its
 * message.
 */
package net.bribetra.smartmallmobile.entity;

public class ResponseInfo {
	public int code;
	public String message;
}
