// Stand-in for Google's GCM client (GCMRegistrar): an in-process push service with no network; register answers
// with a REGISTRATION intent to the app's own receiver, carrying an id derived from the package and sender ids.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The stand-in service runs in-process, so every device can use it. */
    public static void checkDevice(Context context) {
        Log.d(TAG, "checkDevice: in-process push service");
    }

    /** Throws if the app declares no receiver for the REGISTRATION or RECEIVE intents in its own category. */
    public static void checkManifest(Context context) {
        String[] actions = { ACTION_REGISTRATION, ACTION_RECEIVE };
        for (String action : actions) {
            if (receiversFor(context, new Intent(action)).isEmpty()) {
                throw new IllegalStateException("No receiver for action " + action + " in category "
                        + context.getPackageName());
            }
        }
    }

    public static void register(Context context, String... senderIds) {
        StringBuilder input = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds) {
            input.append(':').append(senderId);
        }
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, digest(input.toString()));
        deliver(context, intent);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        deliver(context, intent);
    }

    /** The stand-in holds no receiver or timer of its own, so there is nothing to release. */
    public static void onDestroy(Context context) {
        Log.d(TAG, "onDestroy");
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /** Sends the intent, in the app's category, to each of the app's receivers that handles it. */
    static void deliver(Context context, Intent intent) {
        List<ResolveInfo> receivers = receiversFor(context, intent);
        if (receivers.isEmpty()) {
            Log.w(TAG, "no receiver for " + intent.getAction());
        }
        for (ResolveInfo info : receivers) {
            Intent explicit = new Intent(intent);
            explicit.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            context.sendBroadcast(explicit);
        }
    }

    private static List<ResolveInfo> receiversFor(Context context, Intent intent) {
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(intent, 0);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String digest(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
