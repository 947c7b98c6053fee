/*
 * Carries one offer's text fields, dates and ids, plus a PictureOffers. The constructor creates
 * the PictureOffers, so picture is never null on a new object.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class Offers implements Serializable {
	 private static final long serialVersionUID = 1L;
	 public String id;
	 public String main_title;
	 public String vice_title;
	 public String startDate;
	 public String endDate;
	 public String subject;
	 public String eventType;
	 public String picUrlBase;
	 public String hosterId;
	 public Offers(){
		 this.picture = new PictureOffers();	
	 }
	 public PictureOffers picture;

}
