/*
 * One food list row; its picture already exists from construction, with the NORMAL type.
 */
package net.bribetra.smartmallmobile.entity;

public class FoodListData {
	public String id;
	public String name;
	public String picUrlBase;
	public Picture picture;

	public FoodListData() {
		this.picture = new Picture(Picture.PictureType.NORMAL);
	}
}
