/*
 * Drives the app's screens under Robolectric as the platform and a user would. open runs an
 * activity through its starting lifecycle and keeps its controller in a static map keyed by the
 * activity, so leave can later pause, stop and destroy it. follow takes the intent a screen or the
 * application started last and opens that screen with it. The input helpers deliver a click, a
 * touch or a preference tap, then drain the main looper so work the app posts has run before the
 * test asserts. The Wi-Fi helpers set shadowed WifiManager and ConnectivityManager state and
 * broadcast each change, and two reflection helpers read members of SipStack.
 */
package com.sellalor.wificall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.doubango.tinyWRAP.SipStack;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the settings and engineering-menu tests share: screens as the platform starts them, taps, the Wi-Fi the phone is on. */
public final class SettingsUi {
    /**
     * Holds the controller of each screen opened by open and not yet left, keyed by the activity
     * instance, so leave can finish that screen's lifecycle; an entry stays until leave removes
     * it.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS =
            new HashMap<Activity, ActivityController<? extends Activity>>();

    private SettingsUi() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static INgnConfigurationService config() {
        return NgnEngine.getInstance().getConfigurationService();
    }

    /**
     * Builds an explicit intent that names the screen's class.
     */
    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        // Runs the work the screen posted while starting, so the caller sees its settled state.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The user leaves the screen (back): it pauses, stops and is destroyed. */
    public static void leave(Activity screen) {
        // remove returns null for a screen that open did not start or that was already left, and
        // the call then throws a NullPointerException, so call leave once per open.
        CONTROLLERS.remove(screen).pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the screen the given one (or, with null, the application) started last; it must be the expected one. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // getNextStartedActivity also takes the intent off the queue, so each started screen can
        // be followed only once.
        Intent next = from != null ? Shadows.shadowOf(from).getNextStartedActivity()
                : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", next);
        // The started intent must name its component; an implicit intent has no component, and
        // this line then throws a NullPointerException.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The started intent is handed on, so the new screen gets its extras.
        return open(screen, next);
    }

    public static void click(View v) {
        // performClick runs the listeners at once; idling afterwards runs whatever they posted.
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger down and up on a view that reacts to touches. */
    public static void touch(View v) {
        // Both events carry the same time and the point (1,1); idling afterwards runs a click that
        // the view posts when the finger lifts.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of the preference with that key in the screen's preference list. */
    public static void clickPreference(Activity screen, String key) {
        // The search starts at the decor view, so a preference list is found in any layout; when
        // no row has the key, the tap fails with an AssertionError.
        if (!clickPreference(screen.getWindow().getDecorView(), key)) {
            throw new AssertionError("no preference " + key);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth first and stops at the first ListView with an adapter that holds a Preference
     * with the key, returning what performItemClick returns; it never looks inside such a list's
     * children. A ListView without an adapter is searched as a plain ViewGroup. A null key throws
     * once a Preference is reached.
     */
    private static boolean clickPreference(View v, String key) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                    // The row view comes from getView with no view to reuse, so it is a new view
                    // and not the one on screen; the item click is dispatched by position and id.
                    return list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickPreference(((ViewGroup) v).getChildAt(i), key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What the SIP service configured the (native) stack with, as the stand-in keeps it. */
    public static Object stackSetting(SipStack stack, String name) throws Exception {
        // getDeclaredMethod finds get(String) whatever its access; setAccessible lets invoke call
        // it even when it is not public. A missing method throws NoSuchMethodException.
        Method get = SipStack.class.getDeclaredMethod("get", String.class);
        get.setAccessible(true);
        return get.invoke(stack, name);
    }

    /** The codecs the stack was last told to offer. */
    public static int stackCodecs() throws Exception {
        // sCodecs is a static field, so getInt takes null as its receiver; its type must widen to
        // int.
        Field codecs = SipStack.class.getDeclaredField("sCodecs");
        codecs.setAccessible(true);
        return codecs.getInt(null);
    }

    public static View dialogView(int id) {
        // getLatestDialog returns the last dialog created, even if it was dismissed; findViewById
        // returns null when the dialog has no view with that id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.findViewById(id);
    }

    public static String text(Activity a, int id) {
        // Throws a NullPointerException when the screen has no view with the id, and a
        // ClassCastException when the view is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Networks the phone remembers (configured in the platform's Wi-Fi settings). */
    public static int rememberNetwork(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // The platform keeps a named network's SSID in double quotes, so a network named Home is
        // stored as "Home".
        config.SSID = "\"" + ssid + "\"";
        // Returns the network id that addNetwork gives the remembered network.
        return wifi().addNetwork(config);
    }

    /** The phone leaves the network it is on and joins the Wi-Fi network; the platform announces each change. */
    public static void joinWifi(String ssid) {
        WifiManager wifi = wifi();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The phone first goes offline, and receivers learn of it through a broadcast; idling runs
        // them before the Wi-Fi state changes, so they see a disconnect and then a new connection.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Unlike rememberNetwork, the SSID is passed without quotes; the network id is fixed at 1.
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf(info).setNetworkId(1);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        // The active network becomes a connected Wi-Fi network with subtype 0 that is available.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The second broadcast announces the connection, and idling lets receivers act on it
        // before the caller continues.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    public static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }
}
