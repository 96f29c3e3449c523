/*
 * Groups two sets of shared compile-time constants, string keys and integer action codes, for the
 * live-room model; nothing here holds state or runs logic.
 */
package com.bradedex.xz_cidao.module.liveroom.model;

/**
 * Every member is a static final primitive or string constant, so code that uses them copies the
 * values in at compile time and must be recompiled when one changes.
 */
public class ActionConstants {

    /********************* Commonly used strings ********************/
    public static final String KEY_USER_ACTION = "userAction";
    /**
     * Key spellings mix camelCase (userAction, actionParam) with snake_case (user_id onward), so
     * each must be matched exactly as written.
     */
    public static final String KEY_ACTION_PARAM = "actionParam";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_TEXT_MESSAGE = "text_message";
    public static final String KEY_ROOM_ID = "room_id";
    public static final String KEY_MESSAGE_TYPE = "message_type";
    public static final String KEY_TARGET_USER_ID = "target_user_id";

    /********************** All User Action Here *********************/
    public static final int ACTION_CODE_0 = 0;
    public static final int ACTION_CODE_1 = 1;
    /**
     * Each name's suffix is the decimal value of its hex literal, for example 0x0800 is 2048, and
     * the run climbs by one to 0x0814, which is 2068.
     */
    public static final int ACTION_CODE_2048 = 0x0800;
    public static final int ACTION_CODE_2049 = 0x0801;
    public static final int ACTION_CODE_2050 = 0x0802;
    public static final int ACTION_CODE_2051 = 0x0803;
    public static final int ACTION_CODE_2052 = 0x0804;
    public static final int ACTION_CODE_2053 = 0x0805;
    public static final int ACTION_CODE_2054 = 0x0806;
    public static final int ACTION_CODE_2055 = 0x0807;
    public static final int ACTION_CODE_2056 = 0x0808;
    public static final int ACTION_CODE_2057 = 0x0809;
    public static final int ACTION_CODE_2058 = 0x080A;
    public static final int ACTION_CODE_2059 = 0x080B;
    public static final int ACTION_CODE_2060 = 0x080C;
    public static final int ACTION_CODE_2061 = 0x080D;
    public static final int ACTION_CODE_2062 = 0x080E;
    public static final int ACTION_CODE_2063 = 0x080F;
    public static final int ACTION_CODE_2064 = 0x0810;
    public static final int ACTION_CODE_2065 = 0x0811;
    public static final int ACTION_CODE_2066 = 0x0812;
    public static final int ACTION_CODE_2067 = 0x0813;
    public static final int ACTION_CODE_2068 = 0x0814;
    /**
     * Stands outside the 0x0800 run; 0x0028 is decimal 40, matching its name.
     */
    public static final int ACTION_CODE_40 = 0x0028;

}
