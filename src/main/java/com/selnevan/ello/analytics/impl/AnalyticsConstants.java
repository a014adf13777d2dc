/*
 * Holds the string keys used by the analytics code: one action, one category, and groups of label,
 * value and value-description strings sorted by their prefix. Each field is a String literal
 * marked static final, which makes it a compile-time constant. Java copies such constants into
 * every class that uses them, so after changing a value, those classes must be recompiled too.
 */
package com.selnevan.ello.analytics.impl;

public class AnalyticsConstants {

    /**
     * ACT_SESSION and CAT_TOTALS are the only constants with these two prefixes.
     */
    public static final String ACT_SESSION = "session";
    public static final String CAT_TOTALS = "totals";
    public static final String LBL_APPLICATION_ACTIVE = "active";
    public static final String LBL_APPLICATION_AVG_DURATION = "avgduration";
    public static final String LBL_APPLICATION_CS = "cs";
    public static final String LBL_APPLICATION_DURATION = "duration";
    /**
     * This label and the ELLO, HOME and WIFI "active" and "enabled" labels hold the same text as
     * their VAL1_ counterparts. A string comparison cannot tell such a pair apart.
     */
    public static final String LBL_APPLICATION_ELLO_ACTIVE = "elloactive";
    /**
     * The AP and MO labels differ from their VAL1_ counterparts, e.g. "elloap" against
     * "elloapconnected" and "ellomo" against "ellomocall".
     */
    public static final String LBL_APPLICATION_ELLO_AP = "elloap";
    public static final String LBL_APPLICATION_ELLO_ENABLED = "elloenabled";
    public static final String LBL_APPLICATION_ELLO_MO = "ellomo";
    public static final String LBL_APPLICATION_GROUPCOUNT = "groupcount";
    public static final String LBL_APPLICATION_GROUP_PERCENT = "grouppct";
    public static final String LBL_APPLICATION_GROUP_RCS = "grouprcs";
    public static final String LBL_APPLICATION_GROUP_RCS_MO = "grouprcsmo";
    public static final String LBL_APPLICATION_GROUP_RCS_MT = "grouprcsmt";
    public static final String LBL_APPLICATION_GROUP_RCS_PCT = "grouprcspct";
    public static final String LBL_APPLICATION_HOME_ACTIVE = "homeactive";
    public static final String LBL_APPLICATION_HOME_AP = "homeap";
    public static final String LBL_APPLICATION_HOME_ENABLED = "homeenabled";
    public static final String LBL_APPLICATION_HOME_MO = "homemo";
    public static final String LBL_APPLICATION_MMS = "mms";
    public static final String LBL_APPLICATION_RCS = "rcs";
    public static final String LBL_APPLICATION_RCS_PCT_TOTAL = "rcsoftotalpct";
    public static final String LBL_APPLICATION_REGISTER_RCS = "regrcs";
    public static final String LBL_APPLICATION_SMS = "sms";
    public static final String LBL_APPLICATION_SOCIAL_ALL = "socialall";
    public static final String LBL_APPLICATION_SOCIAL_COUNT = "socialcntuser";
    /**
     * This is the only value ending in a hyphen, so text appended to it stays separated, e.g.
     * "social-" + "x" gives "social-x".
     */
    public static final String LBL_APPLICATION_SOCIAL_PREFIX = "social-";
    /**
     * Holds the same text as VAL1DESC_VISITS.
     */
    public static final String LBL_APPLICATION_VISITS = "visits";
    public static final String LBL_APPLICATION_VOIP = "voip";
    public static final String LBL_APPLICATION_VOIP_MO = "voipmo";
    public static final String LBL_APPLICATION_VOIP_MT = "voipmt";
    public static final String LBL_APPLICATION_VOIP_PERCENT = "voippct";
    public static final String LBL_APPLICATION_WIFI_ACTIVE = "wifiactive";
    public static final String LBL_APPLICATION_WIFI_AP = "wifiap";
    public static final String LBL_APPLICATION_WIFI_ENABLED = "wifienabled";
    public static final String LBL_APPLICATION_WIFI_MO = "wifimo";
    /**
     * Each VAL1DESC_ value is a single word.
     */
    public static final String VAL1DESC_APP_MESSAGES = "appmessages";
    public static final String VAL1DESC_COUNT = "count";
    public static final String VAL1DESC_MS = "milliseconds";
    public static final String VAL1DESC_PERCENT = "percent";
    public static final String VAL1DESC_VISITS = "visits";
    public static final String VAL1_ELLO_ACTIVE = "elloactive";
    public static final String VAL1_ELLO_AP_CONNECTED = "elloapconnected";
    public static final String VAL1_ELLO_ENABLED = "elloenabled";
    public static final String VAL1_ELLO_MO_CALL = "ellomocall";
    public static final String VAL1_HOME_ACTIVE = "homeactive";
    public static final String VAL1_HOME_AP_CONNECTED = "homeapconnected";
    public static final String VAL1_HOME_ENABLED = "homeenabled";
    public static final String VAL1_HOME_MO_CALL = "homemocall";
    public static final String VAL1_WIFI_ACTIVE = "wifiactive";
    public static final String VAL1_WIFI_AP_CONNECTED = "wifiapconnected";
    public static final String VAL1_WIFI_ENABLED = "wifienabled";
    public static final String VAL1_WIFI_MO_CALL = "wifimocall";
    /**
     * This is the only VAL2DESC_ constant.
     */
    public static final String VAL2DESC_ALL_MESSAGES = "allmessages";
}
