package com.calvavik.client.business.config;

/**
 * 机型
 *
 */
public final class PhoneModel {

    /**
     * 机型--小米 2A
     */
    public static final String MI_2A = "MI 2A";

    /**
     * 机型--小米 4LTE
     */
    public static final String MI_4LTE = "MI 4LTE";

    /**
     * 机型--小米 3C
     */
    public static final String MI_3C = "MI 3C";

    /**
     * 机型--红米 1STD
     */
    public static final String HM_1STD = "HM 1STD";

    /**
     * 机型--红米 1S LTE TD
     */
    public static final String HM_1SLTETD = "HM 1SLTETD";
    
    /**
     * 机型--小米 2SC
     */
    public static final String MI_2SC = "MI 2SC";

    /**
     * 机型--华为 G6-U00
     */
    public static final String HUAWEI_G6_U00 = "HUAWEI G6-U00";

	

}
