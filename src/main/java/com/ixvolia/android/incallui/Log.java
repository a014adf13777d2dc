package com.ixvolia.android.incallui;

import com.selnevan.ello.activation.dto.KinLog;

/**
 * Logging of the in-call UI through KinLog; the tag is a String or the object that logs.
 */
public class Log {
    private static final String TAG_PREFIX = "SmartChat:";

    public static void v(Object tag, String msg) {
        KinLog.v(getTag(tag), msg);
    }

    public static void d(Object tag, String msg) {
        KinLog.d(getTag(tag), msg);
    }

    public static void d(Object tag, String msg, Object obj) {
        KinLog.d(getTag(tag), msg + obj);
    }

    public static void i(Object tag, String msg) {
        KinLog.i(getTag(tag), msg);
    }

    public static void w(Object tag, String msg) {
        KinLog.w(getTag(tag), msg);
    }

    public static void e(Object tag, String msg) {
        KinLog.e(getTag(tag), msg);
    }

    public static void e(Object tag, String msg, Exception e) {
        KinLog.e(getTag(tag), msg, e);
    }

    public static void wtf(Object tag, String msg) {
        KinLog.e(getTag(tag), "WTF: " + msg);
    }

    private static String getTag(Object tag) {
        if (tag instanceof String) {
            return TAG_PREFIX + tag;
        }
        Class<?> cls = tag.getClass();
        // Anonymous classes have no simple name; their enclosing class names them.
        while (cls.getSimpleName().isEmpty() && cls.getEnclosingClass() != null) {
            cls = cls.getEnclosingClass();
        }
        return TAG_PREFIX + cls.getSimpleName();
    }
}
