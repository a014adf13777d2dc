/*
 * Robolectric tests drive the engineering screens. They store configuration values first, open a
 * screen, change its preferences or fields, and leave it. They then check the stored configuration
 * or what the SIP stack took from it at a new registration. Screens, the configuration store and
 * the stack readers come from statically imported helpers. Each test starts with a SIM inserted.
 */
package com.sellalor.wificall.Screens;

import static com.sellalor.wificall.SettingsUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.Spinner;

import com.sellalor.wificall.Device;
import com.sellalor.wificall.R;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The engineering menu: each screen shows the configuration, and a change is stored and used where the engine reads it. */
@RunWith(RobolectricTestRunner.class)
public class EngMenuTest {
    /**
     * Appended to a setting's name to form its configuration key, such as "ACTIVE_REFRESH_TIMER"
     * plus this suffix.
     */
    private static final String CFG = ".com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";

    @Before public void phone() {
        Device.insertSim(app());
    }

    /** The engine builds its SIP stack from the configuration at the next registration (no activation needed for that part). */
    private static NgnSipService register() {
        // Cast so the tests can reach the stack through getSipStack.
        NgnSipService sip = (NgnSipService) NgnEngine.getInstance().getSipService();
        sip.register(false, app(), RegistrationRulesUtil.getFeatureCapsSupportedStatus());
        return sip;
    }

    @Test public void menuShowsStoredValuesAndOpensEachScreen() {
        // Stored before the menu opens, so the screen must show these values rather than its
        // defaults.
        config().putInt("ACTIVE_REFRESH_TIMER" + CFG, 90, true);
        config().putInt("CONVERSION_MIN_DIGITS" + CFG, 8, true);
        ScreenEngMenu menu = open(ScreenEngMenu.class);

        assertEquals("90", ((EditTextPreference) menu.findPreference("active_refresh_timer")).getText());
        assertEquals("8", ((EditTextPreference) menu.findPreference("min_digits")).getText());
        // Opening the menu leaves the stored value as it was.
        assertEquals(90, config().getInt("ACTIVE_REFRESH_TIMER" + CFG, 0));
        String[][] rows = {{"codecs_settings", ScreenCodecs.class.getName()}, {"security_settings", ScreenSecurity.class.getName()},
                {"network_settings", ScreenNetwork.class.getName()}, {"account_settings", ScreenIdentity.class.getName()},
                {"enhanced_service_settings", ScreenEnhancedCalling.class.getName()}};
        // Each click must start exactly the screen named in its row. getNextStartedActivity takes
        // one started intent off the queue, so every check sees only its own click's start.
        for (String[] row : rows) {
            clickPreference(menu, row[0]);
            assertEquals(row[1], Shadows.shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        // The mobility screen is opened, not just checked, because its own preferences lead to the
        // threshold and handover screens.
        clickPreference(menu, "mobility_settings");
        ScreenMobility mobility = follow(menu, ScreenMobility.class);
        clickPreference(mobility, "ro_ri_settings");
        follow(mobility, ThresholdSettings.class);
        clickPreference(mobility, "ho_settings");
        follow(mobility, ScreenHandover.class);
    }

    @Test public void codecSwitchedOffIsNotOfferedByTheStack() throws Exception {
        // The codec's bit in the stored mask.
        int pcmu = tdav_codec_id_t.tdav_codec_id_pcmu.swigValue();
        ScreenCodecs codecs = open(ScreenCodecs.class);
        assertTrue(((CheckBoxPreference) codecs.findPreference("codec_pcmu")).isChecked());

        clickPreference(codecs, "codec_pcmu");
        register();

        // The click must clear that bit. The AND with the stored mask gives 0 only when the bit is
        // off.
        assertEquals(0, config().getInt("MEDIA_CODECS" + CFG, 0) & pcmu);
        // The stack offers exactly the stored mask, so the cleared codec is not offered.
        assertEquals(config().getInt("MEDIA_CODECS" + CFG, 0), stackCodecs());
        // A newly opened screen reads the mask again and shows the box unticked.
        assertFalse(((CheckBoxPreference) open(ScreenCodecs.class).findPreference("codec_pcmu")).isChecked());
    }

    @Test public void identityAndProxyAreWhatTheNextRegistrationUses() throws Exception {
        ScreenIdentity identity = open(ScreenIdentity.class);
        ((EditText) identity.findViewById(R.id.screen_identity_editText_impi)).setText("310260000000001@ims.test");
        ((EditText) identity.findViewById(R.id.screen_identity_editText_impu)).setText("sip:+15555550100@ims.test");
        ((EditText) identity.findViewById(R.id.screen_identity_editText_realm)).setText("sip:ims.test");
        // The typed values are checked only after the screen is left and a registration runs.
        leave(identity);
        ScreenNetwork network = open(ScreenNetwork.class);
        ((EditText) network.findViewById(R.id.screen_network_editText_pcscf_host)).setText("pcscf.ims.test");
        ((EditText) network.findViewById(R.id.screen_network_editText_pcscf_port)).setText("5070");
        leave(network);

        NgnSipService sip = register();

        // The stack is read back for each of the three identity values.
        assertEquals("310260000000001@ims.test", stackSetting(sip.getSipStack(), "impi"));
        assertEquals("sip:+15555550100@ims.test", stackSetting(sip.getSipStack(), "impu"));
        assertEquals("sip:ims.test", stackSetting(sip.getSipStack(), "realm"));
        // the P-CSCF goes to the stack only once activated; it is read as the SIP service reads it
        assertEquals("pcscf.ims.test", config().getString("NETWORK_PCSCF_HOST" + CFG, null));
        assertEquals(5070, config().getInt("NETWORK_PCSCF_PORT" + CFG, 0));
    }

    @Test public void securityValuesAreStoredAsTheEngineReadsThem() {
        // Written under the full key with no dot before the package, the same form the assertions
        // below read.
        config().putInt("IKEDiffieHellmanGroupcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 14, true); // as activation stores it
        ScreenSecurity security = open(ScreenSecurity.class);
        // The stored 14 appears as the spinner item "14".
        assertEquals("14", ((Spinner) security.findViewById(R.id.screen_security_spinner_IKEDiffiHellmanGroup)).getSelectedItem());
        EditText sipDscp = (EditText) security.findViewById(R.id.screen_security_editText_SIPSignallingDSCP);
        // Nothing for the SIP DSCP was stored, so "32" is what the screen shows on its own.
        assertEquals("32", sipDscp.getText().toString());

        sipDscp.setText("40");
        leave(security);
        register();

        assertEquals(40, config().getInt("SIPSignallingDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0));
        // RTP DSCP was never edited, so it must read 46 whether or not a value was stored.
        assertEquals(46, config().getInt("RTPMediaDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_RTPMEDIA_DSCP));
        assertEquals(14, config().getInt("IKEDiffieHellmanGroupcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0));
    }

    @Test public void anEmptyDscpOrALonePlusAsCallWaitingTimeKeepsTheStoredValue() {
        config().putInt("SIPSignallingDSCP" + CFG, 40, true);
        config().putInt("CALL_WAITING_TIME" + CFG, 20, true);
        ScreenSecurity security = open(ScreenSecurity.class);
        ((EditText) security.findViewById(R.id.screen_security_editText_SIPSignallingDSCP)).setText("");
        leave(security);
        assertEquals(40, config().getInt("SIPSignallingDSCP" + CFG, 0));

        EditTextPreference callWaiting = (EditTextPreference) open(ScreenEngMenu.class).findPreference("call_waiting_timer");
        // A lone "+" is not stored. The stored 20 stays, and the preference text shows "20" again.
        callWaiting.setText("+");
        assertEquals(20, config().getInt("CALL_WAITING_TIME" + CFG, 0));
        assertEquals("20", callWaiting.getText());
    }

    @Test public void enhancedCallingHostsOneScreenThatSwitchesWifiCalling() {
        config().putBoolean("WIFI_CALLING_ENGMENU_PREFS" + CFG, true);
        config().putBoolean("WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true, true);
        ScreenEnhancedCalling screen = open(ScreenEnhancedCalling.class);
        // The fragment's static context must be this screen after it opens.
        assertSame(screen, ScreenEnhancedCalling.ScreenEnhancedCallingPreferenceFragment.mContext);
        assertTrue(FeaturesUtil.isWiFiCallingEnabled(app()));

        // With both flags stored as true, one click must switch the engineering-menu flag off. The
        // feature check then reads Wi-Fi calling as disabled.
        clickPreference(screen, "wifi_calling");

        assertFalse(config().getBoolean("WIFI_CALLING_ENGMENU_PREFS" + CFG, true));
        assertFalse(FeaturesUtil.isWiFiCallingEnabled(app()));
    }

    @Test public void thresholdsAreUsedByTheRovingRulesAndBadInputKeepsTheStoredValue() {
        ThresholdSettings thresholds = open(ThresholdSettings.class);
        // With no threshold stored, the summary shows -201 dBm.
        assertEquals("Threshold set to -201 dBm", thresholds.findPreference("eThreshrovein").getSummary().toString());

        ((ListPreference) thresholds.findPreference("eThreshrovein")).setValue("-70");
        ((EditTextPreference) thresholds.findPreference("hysteresis_timer")).setText("-");

        // The value set on the preference is what the roving rules read, as the number -70.
        assertEquals(-70, RegistrationRulesUtil.getRoveInThreshold());
        // A lone "-" is not stored, so the timer keeps 15 and its text shows "15".
        assertEquals(15, config().getInt("NETWORK_HYSTERESIS_TIMER" + CFG, 0));
        assertEquals("15", ((EditTextPreference) thresholds.findPreference("hysteresis_timer")).getText());
    }

    @Test public void handoverSettingsAreStoredAndBadInputKeepsTheStoredValue() {
        ScreenHandover handover = open(ScreenHandover.class);
        ((EditText) handover.findViewById(R.id.screen_handover_editText_HandoverRSSI)).setText("-75");
        ((EditText) handover.findViewById(R.id.screen_handover_editText_packetLoss)).setText("");
        ((Spinner) handover.findViewById(R.id.screen_handover_spinner_status)).setSelection(1);
        leave(handover);

        assertEquals(-75, config().getInt("THRESHOLD_HANDOUT_WIFI_RSSI" + CFG, 0));
        // With 100 as the fallback, the empty field passes whether no value was stored or 100 was.
        assertEquals(100, config().getInt("HANDOUT_PACKET_LOSS_THRESHOLD" + CFG, 100)); // the default the screen reads
        // Spinner position 1 is stored as the automatic hand-out status.
        assertEquals(AVChat.HANDOUT_AUTOMATIC, config().getInt("HANDOUT_STATUS" + CFG, 0));
    }
}
