/*
 * Runs the settings screens through their views, with a SIM inserted before each test. The
 * SettingsUi helpers open activities, click or touch views, follow the next started activity and
 * read texts and dialog views. Each test changes a value in the UI, then checks it where the app
 * reads it: the contact name order on NgnContact, and the Wi-Fi calling switch and remembered
 * networks through FeaturesUtil and the remember-list provider. It also covers tone and vibration
 * on a new chat notification, and the MMS server, auto-retrieve and group messaging in the MMS
 * library settings and engine configuration. The about screen, the engineering menu password and
 * the service status texts are checked the same way.
 */
package com.sellalor.wificall.ui;

import static com.sellalor.wificall.SettingsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvolia.mmslib.MMSLibWrapper;
import com.klinker.android.send_message.Settings;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.Device;
import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ScreenEngMenu;
import com.sellalor.wificall.Screens.ScreenNetwork;
import com.sellalor.wificall.Screens.ServiceStatusView;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The settings screens as a user runs them: each shows the stored values, and a change is stored and read where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Suffix for configuration keys: a key is the entry name followed by this string, as in
     * "WIFI_SMS_ENGMENU_PREFS" + CFG.
     */
    private static final String CFG = ".com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";

    @Before public void phone() {
        // Every test starts with a SIM in the device, set on the shared application instance that
        // the screens also use.
        Device.insertSim(app());
    }

    @Test public void contactNameOrderIsChosenInSettingsAndUsedForContactNames() {
        SettingsScreen settings = open(SettingsScreen.class);
        // Before any change, the stored order shows as first name first.
        assertEquals("First name first", text(settings, R.id.view_contact_names_as_type));

        click(settings.findViewById(R.id.view_contact_names_as_layout));
        // The second option in the display dialog switches the order to last name first.
        click(dialogView(R.id.display_option_list_item2_layout));

        assertEquals("Last name first", text(settings, R.id.view_contact_names_as_type));
        NgnContact contact = new NgnContact(1, "Ann Lee");
        contact.setFirstName("Ann");
        contact.setLastName("Lee");
        // Read back through a new NgnContact built here. With last name first, Ann Lee's ordered
        // name begins with Lee. The message argument shows the actual name on failure.
        assertTrue(contact.getDisplayNameByOrder(), contact.getDisplayNameByOrder().startsWith("Lee"));
    }

    @Test public void wifiCallingIsSwitchedOffFromSettings() {
        // Wi-Fi calling and Wi-Fi messaging on, as activation and the user left them
        config().putBoolean("WIFI_CALLING_ENGMENU_PREFS" + CFG, true);
        config().putBoolean("WIFI_SMS_ENGMENU_PREFS" + CFG, true);
        // Unlike the two keys above, this one uses CFG without its leading dot and is written with
        // an extra true argument.
        config().putBoolean("WIFI_CALLING_SETTINGS_PREFS" + CFG.substring(1), true, true);
        SettingsScreen settings = open(SettingsScreen.class);

        click(settings.findViewById(R.id.wifi_messaging_layout));
        // The Wi-Fi messaging row opens WiFiCallingSettingsScreen. Its toggle starts checked,
        // matching what FeaturesUtil reports.
        WiFiCallingSettingsScreen wifiCalling = follow(settings, WiFiCallingSettingsScreen.class);
        ToggleButton toggle = (ToggleButton) wifiCalling.findViewById(R.id.wifiEnable_toggle);
        assertTrue(toggle.isChecked());
        assertTrue(FeaturesUtil.isWiFiCallingEnabled(app()));

        // One click turns Wi-Fi calling off. FeaturesUtil then reports it off, and the status line
        // reads not connected to Wi-Fi.
        click(toggle);

        assertFalse(FeaturesUtil.isWiFiCallingEnabled(app()));
        assertEquals(wifiCalling.getString(R.string.not_connected_to_wifi), text(wifiCalling, R.id.wifi_calling_enable_status));
    }

    @Test public void newNetworkIsOfferedInThePromptAndDeclinedThere() {
        joinWifi("Home");

        // Joining a network not seen before starts the EnableWiFiCalling prompt without any screen
        // open, so follow is given no source activity.
        EnableWiFiCalling prompt = follow(null, EnableWiFiCalling.class);
        assertTrue(((TextView) dialogView(R.id.alert_message)).getText().toString().endsWith("Home"));
        // Cancelling closes the prompt and leaves Wi-Fi calling off for the current access point.
        click(dialogView(R.id.cancel_button));

        assertTrue(prompt.isFinishing());
        assertFalse(FeaturesUtil.getCurrentWifiAPStatus(app()));
    }

    @Test public void withoutAskingNewNetworksAreRememberedOffAndListed() {
        WiFiCallingSettingsScreen screen = open(WiFiCallingSettingsScreen.class);
        CheckBox ask = (CheckBox) screen.findViewById(R.id.manage_wifi_checkbox);
        assertTrue(ask.isChecked());

        // Unchecking the ask box stops prompts. The joined network starts no activity and is
        // remembered unchecked in the list.
        click(ask);
        joinWifi("Cafe");

        assertNull(Shadows.shadowOf(app()).getNextStartedActivity());
        ListView list = (ListView) screen.findViewById(R.id.rememberedNetworksList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cafe", ((TextView) row.findViewById(R.id.remembered_network_header)).getText().toString());
        assertFalse(((CheckBox) row.findViewById(R.id.remembered_network_checkbox)).isChecked());
        assertFalse(FeaturesUtil.getCurrentWifiAPStatus(app()));
    }

    @Test public void rememberedNetworksAreListedEnabledAndForgotten() {
        rememberNetwork("Home");
        // Only Office's network id is kept, so that it can be removed from WifiManager below. The
        // reopened screen must then list Home alone.
        int office = rememberNetwork("Office");
        ManageWifi screen = open(ManageWifi.class);
        ListView list = (ListView) screen.findViewById(R.id.rememberedNetworksList);
        assertEquals(2, list.getAdapter().getCount());

        View home = list.getAdapter().getView(0, null, list);
        assertEquals("Home", ((TextView) home.findViewById(R.id.remembered_network_header)).getText().toString());
        // Checking Home's box enables it, which the remember-list provider stores as state "true".
        click(home.findViewById(R.id.remembered_network_checkbox));
        wifi().removeNetwork(office);
        // A fresh screen is opened to read the list again after Office's removal.
        ManageWifi again = open(ManageWifi.class);

        list = (ListView) again.findViewById(R.id.rememberedNetworksList);
        assertEquals(1, list.getAdapter().getCount());
        Cursor c = app().getContentResolver().query(Uri.parse("content://com.android.kineto.Rememberlist/Rememberlist"),
                null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Home", c.getString(c.getColumnIndex("ssid")));
        assertEquals("true", c.getString(c.getColumnIndex("state")));
        c.close();
        // Rejoining Home now reports Wi-Fi calling on for the current access point.
        joinWifi("Home");
        assertTrue(FeaturesUtil.getCurrentWifiAPStatus(app()));
    }

    @Test public void notificationToneAndVibrationAreChosenAndUsedForNewMessages() {
        SettingsScreen settings = open(SettingsScreen.class);
        click(settings.findViewById(R.id.manage_text_mm_message_layout));
        NotificationsSettingsScreen screen = follow(settings, NotificationsSettingsScreen.class);

        touch(screen.findViewById(R.id.notification_tone_layout));
        ListView tones = (ListView) dialogView(R.id.ringtone_picker_list);
        // Row 1 of the ringtone picker is picked and confirmed. The screen then names it as the
        // silent tone.
        click(tones.getAdapter().getView(1, null, tones).findViewById(R.id.ringtone_picker_layout));
        click(dialogView(R.id.alert_dialog_ringtone_picker_ok));
        touch(screen.findViewById(R.id.vibrate_layout));
        // Choosing the always option sets vibration for new messages, which the notification below
        // must use.
        touch(dialogView(R.id.vibrate_option_list_always_layout));

        assertEquals(screen.getString(R.string.ringtone_picker_silent_ringtone), text(screen, R.id.notification_tone_type));
        assertEquals(screen.getString(R.string.vibrate_settings_list_item_always), text(screen, R.id.vibrate_type));
        // A received chat is inserted into the engine database so that createNotification has a
        // message to notify about. With vibration set to always, the shadow Vibrator must be
        // vibrating.
        NgnEventChat chat = new NgnEventChat();
        chat.messageId = "m1";
        chat.number = "+15555550111";
        chat.timestamp = System.currentTimeMillis();
        chat.chatText = "hello";
        chat.chatType = ProviderConstants.Chat.ChatType.MT;
        NgnEngine.getInstance().getDatabaseService().insertChatToDB(chat);
        Notifications.createNotification(app(), true, false);
        assertTrue(Shadows.shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test public void mmsServerFromTheEngineeringMenuIsUsedByTheMmsSettings() {
        ScreenNetwork network = open(ScreenNetwork.class);
        ((EditText) network.findViewById(R.id.screen_network_editText_mmsc_uri)).setText("http://mmsc.test/mms");
        ((EditText) network.findViewById(R.id.screen_network_editText_mms_proxy)).setText("proxy.test");
        ((EditText) network.findViewById(R.id.screen_network_editText_mms_port)).setText("8080");
        // Leaving the network screen stores the MMSC, proxy and port fields, which the MMS library
        // settings return below.
        leave(network);
        SettingsScreen settings = open(SettingsScreen.class);

        click(settings.findViewById(R.id.mms_message_layout));
        MMSSettingsScreen mms = follow(settings, MMSSettingsScreen.class);
        ToggleButton autoRetrieve = (ToggleButton) mms.findViewById(R.id.auto_retrieve_toggle);
        assertTrue(autoRetrieve.isChecked());
        // Auto-retrieve starts on and one click turns it off. The group messaging toggle is also
        // clicked once.
        click(autoRetrieve);
        click(mms.findViewById(R.id.mms_group_messaging_toggle));

        assertFalse(autoRetrieve.isChecked());
        Settings lib = MMSLibWrapper.getInstance().getMyApnSetting();
        assertEquals("http://mmsc.test/mms", lib.getMmsc());
        assertEquals("proxy.test", lib.getProxy());
        assertEquals("8080", lib.getPort());
        assertFalse(Settings.getAutoDownloadState(app()));
        // Read with a default of true, so false here means a stored false from the toggle.
        assertFalse(config().getBoolean("MMS_GROUP_MMS" + CFG, true));
    }

    @Test public void aboutShowsTheVersionTermsAndTheEngineeringMenuBehindItsPassword() {
        AboutView about = open(AboutView.class);
        // The version text begins with the localised version label.
        assertTrue(text(about, R.id.str_version).startsWith(about.getString(R.string.str_version)));

        click(about.findViewById(R.id.tnc_view));
        TermsAndConditionsActivity terms = follow(about, TermsAndConditionsActivity.class);
        assertEquals(terms.getString(R.string.t_and_c_title), text(terms, R.id.t_and_c_title_text_view));
        // A non-null last loaded URL shows that the terms WebView was given content to load.
        assertTrue(Shadows.shadowOf((WebView) terms.findViewById(R.id.t_and_c_text_view)).getLastLoadedUrl() != null);
        click(terms.findViewById(R.id.btn_done));
        assertTrue(terms.isFinishing());

        // A long press on the version asks for a password in a dialog. The wrong text starts
        // nothing, and only the second attempt's text opens ScreenEngMenu.
        about.findViewById(R.id.str_version).performLongClick();
        ((EditText) dialogView(R.id.body_text)).setText("wrong");
        click(dialogView(R.id.default_ok));
        assertNull(Shadows.shadowOf(about).getNextStartedActivity());
        about.findViewById(R.id.str_version).performLongClick();
        ((EditText) dialogView(R.id.body_text)).setText("engmenu");
        click(dialogView(R.id.default_ok));
        follow(about, ScreenEngMenu.class);
    }

    @Test public void serviceStatusShowsWhatTheRegistrationRulesFoundAndItsRemedy() {
        ServiceStatusView status = open(ServiceStatusView.class);

        // The status is set after the screen is already open, and the looper is idled, so the
        // screen must update from the change, not only when it is created.
        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_APP_NOT_DEFAULT);
        ShadowLooper.idleMainLooper();

        // For the not-default-app status, the screen shows the default messaging app text and a
        // visible button offering to make the app default.
        assertEquals(status.getString(R.string.default_messaging_app), text(status, R.id.wifi_calling_status));
        View button = status.findViewById(R.id.button_enable);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(status.getString(R.string.status_make_app_default), ((TextView) button).getText().toString());
    }

    @Test public void serviceStatusNamesTheWifiThatWifiCallingIsNotEnabledOn() {
        // Wi-Fi is switched on and the connection info given the SSID Home before the screen
        // opens, so the status can name the network.
        Activation.wifi(app(), true);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        Shadows.shadowOf(info).setSSID("Home");
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        ServiceStatusView status = open(ServiceStatusView.class);

        RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
        ShadowLooper.idleMainLooper();

        // For the not-registered, access-point-not-enabled status, the text ends with the
        // connected SSID.
        assertEquals("Wi-Fi calling is not enabled on Home", text(status, R.id.wifi_calling_status));
    }
}
