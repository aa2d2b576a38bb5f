/*
 * Holds the fixed string keys under which login state, avatar path and several on/off hint
 * switches are stored; the stored data is found by each key's string value, not its field name.
 */
package com.calvavik.client.business.config;

/**
 * SP存储相关设置
 *
 */
public final class SettingConfig {

    /**
     * The private constructor stops instantiation, so the class only serves as a holder of
     * constants.
     */
    private SettingConfig() {

    }

    /**
     * 设置--是否登录
     */
    public static final String KEY_ISLOGIN = "KEY_ISLOGIN";

    /**
     * 设置--用户头像保存路径
     */
    public static final String KEY_AVATAR_PATH = "AVATAR_PATH";

    /**
     * 设置--是否打开开始录音手机提示语
     */
    public static final String KEY_RECORD_PHONE_SWITCH = "RECORD_PHONE2_SWITCH";

    /**
     * 设置--是否打开上传流量提示
     */
    public static final String KEY_TRAFFIC_UPLOAD_SWITCH = "UPLOAD_SWITCH";

    /**
     * 设置--是否打开用户更换设备提示
     */
    public static final String KEY_CHANGE_DECEIVE_HINT = "CHANGE_DECEIVE";


}
