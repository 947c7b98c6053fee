/*
 * Lists page and event names as enum constants. getValue returns the constant's declared name, so
 * renaming a constant also changes the string that gets reported.
 */
package net.bribetra.smartmallmobile.statistics;

/**
 * Page and event names passed to StatisticsAgent.
 */
public class StatisticsEnum {

	public enum Page {

		Search, Shop_Detail, Food_Detail, Food_List, Food_Category, Mall_Information,
		Membership, Sales_Promotion_List, Event_List;

		public String getValue() {
			return name();
		}
	}

	public enum Event {

		Shop_Search_Button_Clicked, Category_Search_Button_Clicked,
		Sales_Promotion_Search_Button_Clicked, Favorite_Search_Button_Clicked,
		Start_Shop_Navigation_Button_Clicked, Favorite_Shop_Button_Clicked,
		Start_Food_Navigation_Button_Clicked, Favorite_Food_Button_Clicked;

		public String getValue() {
			return name();
		}
	}
}
