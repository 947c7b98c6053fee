/*
 * Holds account, password, session, device, shop and coupon values and flattens them into one
 * '#'-separated string.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class User  implements Serializable {

    private static final long serialVersionUID = 1L;
    public String userName;
    public String password;
    public String optionCode;
    public String oldPassword;
    public String newPassword;
    public String sessionContext;
    public String deviceId;
    public String sessionKey;
    public String shopId;
    public String couponId;


    /**
     * Ten fields are joined in a fixed order that differs from declaration order: optionCode comes
     * last, after couponId. Each null field is written as "null", so all nine separators are
     * always present.
     */
    public String toString() {
        StringBuilder paramSb = new StringBuilder();
        paramSb.append(this.userName); paramSb.append("#");
        paramSb.append(this.password); paramSb.append("#");
        paramSb.append(this.oldPassword); paramSb.append("#");
        paramSb.append(this.newPassword); paramSb.append("#");
        paramSb.append(this.sessionContext); paramSb.append("#");
        paramSb.append(this.deviceId); paramSb.append("#");
        paramSb.append(this.sessionKey); paramSb.append("#");
        paramSb.append(this.shopId); paramSb.append("#");
        paramSb.append(this.couponId); paramSb.append("#");
        paramSb.append(this.optionCode);

        return paramSb.toString();
    }



}
