/*
 * Holds the four values of a shop coupon info request and joins them into one '#'-separated
 * string. A null field is written as the text "null".
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class GetShopCouponInfoPost implements Serializable {
	
    private static final long serialVersionUID = 1L; 
    public String userName;
    public String sessionContext;
    public String sessionKey;
    public String shopId;

    /**
     * The order is fixed as userName#sessionContext#sessionKey#shopId, e.g. "u#c#k#7".
     */
    public String toString() {
        StringBuilder paramSb = new StringBuilder();
        paramSb.append(this.userName); paramSb.append("#");
        paramSb.append(this.sessionContext); paramSb.append("#");
        paramSb.append(this.sessionKey); paramSb.append("#");
        paramSb.append(this.shopId);

        return paramSb.toString();
    }
}
