/*
 * One shop category row; its picture exists from construction, with the NORMAL type.
 */
package net.bribetra.smartmallmobile.entity;

public class ShopCategory {
	public String id;
	public String name;
	public boolean hasChildCategory;
	public String picUrlBase;
	public Picture picture;

	public ShopCategory() {
		this.picture = new Picture(Picture.PictureType.NORMAL);
	}
}
