/*
 * Fields come from same-named members of the reply's MallInfo object. Values arrive as text, and a
 * member given as JSON null leaves its field null.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Built by MallInfoUtility and kept in Config. customerCenter may be null.
 */
public class MallInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String introduction;
	public List<BusinessHours> businessList;
	public String phone1;
	public String fax;
	public String province;
	public String city;
	public String district;
	public String address;
	public String postalCode;
	public ShopInfo customerCenter;
	/** XML text: MemberShipRules/Paragraph/(HeadLine, Sections/section). */
	public String membershipRules;
	public String topLevelFoodCategoryId;
}
