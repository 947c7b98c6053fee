/*
 * One shop list row with an offers flag and a comment; its picture exists from construction, with
 * the NORMAL type.
 */
package net.bribetra.smartmallmobile.entity;

public class ShopListData {
	public String id;
	public String name;
	public boolean hasOffers;
	public String comment;
	public String picUrlBase;
	public Picture picture;

	public ShopListData() {
		this.picture = new Picture(Picture.PictureType.NORMAL);
	}
}
