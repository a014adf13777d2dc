/*
 * Shows an editable screen of network settings and writes them back to the shared configuration
 * service. onCreate inflates the layout, fills each text field, check box and spinner from the
 * service using a default for each key, and only then attaches change listeners. Any edit, check
 * or selection sets the mComputeConfiguration flag. When it is set, onPause writes every widget's
 * value back under the same keys, commits once and clears the flag. Spinner text is saved by
 * looking up the selected position in the same static arrays that back the adapters, and
 * getSpinnerIndex maps stored text back to a position.
 */
package com.sellalor.wificall.Screens;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnStringUtils;

public class ScreenNetwork extends Activity
{
    /**
     * Log tag passed to every KinLog call in this screen.
     */
    private static final String TAG = "SmartChat::ScreenNetwork";
    /**
     * Dirty flag shared by all change listeners and onPause. It starts false, so leaving the
     * screen without touching anything writes nothing to the configuration.
     */
    private boolean mComputeConfiguration = false;
    /**
     * Fetched once in the constructor from the NgnEngine singleton, so it is available before
     * onCreate runs and is never reassigned.
     */
    private final INgnConfigurationService mConfigurationService;

    // spinner values
    private static final String[] sSpinnerTransportItems = new String[] {
            "tcp".toUpperCase(),
            "UDP",
            "TLS",
            "TCPoIPSec",
            "UDPoIPSec"
    };
    /**
     * Built into an adapter in onCreate, but no spinner or saved key uses it.
     */
    private static final String[] sSpinnerProxydiscoveryItems = new String[] {
            "None",
            "DNS NAPTR+SRV"
    };
    /**
     * The order matters because onPause saves the string at the selected position. PROXY is the
     * default whenever the stored value matches neither entry.
     */
    private static final String[] sSpinnerResponseRoutingItems = new String[] {
            "proxy".toUpperCase(),
            "VIA"
    };

    // Private members
    private EditText mEtProxyHost;
    private EditText mEtProxyPort;
    private EditText mEtTlsPort;
    private EditText mRCSFact;
    private Spinner mSpTransport;
    private Spinner mSpResponseRouting;
    private CheckBox mCbSigComp;
    private CheckBox mCbKeepAlive;
    private CheckBox mCbPrecondition;
    private CheckBox mCbSecAgreeTls;
    private EditText mEtActivationServerUrl;
    private EditText mEtDiscoveryServerUrl;
    private EditText mEtSessionExpires;
    private EditText mCellId;
    private EditText mSmsScUri;
    private EditText mConferenceUri;
    private CheckBox mCbDiscoveryAuth;
    private EditText mEtMwiTimer;
    private EditText mEtPingTimer;
    private EditText mEtPongTimer;
    private EditText mEtRegRefresh;
    private EditText mEtQosUpdateTimer;
    private EditText mEtRPAckTR1Timer;
    private CheckBox mCbPullbackAuth;
    private EditText mMmscUri;
    private EditText mMmsProxy;
    private EditText mMmsPort;

    /**
     * Activities are created by the framework through this no-argument constructor. The only extra
     * work is resolving the configuration service.
     */
    public ScreenNetwork(){
        super();

        mConfigurationService = NgnEngine.getInstance().getConfigurationService();
    }

    /**
     * Order inside this method matters. Widgets are looked up first, then filled from the
     * configuration, and listeners are attached last. If any listener were attached earlier, the
     * setText and setChecked calls here would set the dirty flag and force a save on the first
     * pause.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.screen_network);
        // The layout must be set before any findViewById call below, otherwise those lookups would
        // return null.
        setTitle(R.string.str_network_title);

        // Get references to widgets
        mEtProxyHost = (EditText) findViewById(R.id.screen_network_editText_pcscf_host);
        mEtProxyPort = (EditText) findViewById(R.id.screen_network_editText_pcscf_port);
        mRCSFact = (EditText) findViewById(R.id.screen_network_editText_rcs_fact);
        mSpTransport = (Spinner) findViewById(R.id.screen_network_spinner_transport);
        mSpResponseRouting = (Spinner) findViewById(R.id.screen_network_spinner_response_routing);
        mCbSigComp = (CheckBox) findViewById(R.id.screen_network_checkBox_sigcomp);
        mCbKeepAlive = (CheckBox) findViewById(R.id.screen_network_checkBox_keepalive);
        mCbPrecondition = (CheckBox) findViewById(R.id.screen_network_checkBox_precondition);
        mCbSecAgreeTls = (CheckBox) findViewById(R.id.screen_network_checkBox_secagree_tls);
        mEtActivationServerUrl = (EditText) findViewById(R.id.screen_network_editText_activation_server_url);
        mEtDiscoveryServerUrl = (EditText) findViewById(R.id.screen_network_editText_discovery_server_url);
        mEtSessionExpires = (EditText) findViewById(R.id.screen_network_editText_session_expires);
        mEtTlsPort = (EditText) findViewById(R.id.screen_network_editText_tls_port);
        mCellId = (EditText) findViewById(R.id.screen_network_editText_cell_id);
        mSmsScUri = (EditText) findViewById(R.id.screen_network_editText_sm_sc_uri);
        mMmscUri=(EditText)findViewById(R.id.screen_network_editText_mmsc_uri);
        mMmsProxy=(EditText)findViewById(R.id.screen_network_editText_mms_proxy);
        mMmsPort=(EditText)findViewById(R.id.screen_network_editText_mms_port);
        mConferenceUri=(EditText)findViewById(R.id.screen_network_editText_conference_uri);
        mCbDiscoveryAuth = (CheckBox) findViewById(R.id.screen_network_checkBox_discovery_auth);
        mEtMwiTimer = (EditText) findViewById(R.id.screen_network_editText_mwi_timer);
        mEtRPAckTR1Timer = (EditText) findViewById(R.id.screen_network_editText_rpack_tr1m_timer);
        mCbPullbackAuth=(CheckBox)findViewById(R.id.screen_network_checkBox_pull_back_auth);
        mEtPingTimer = (EditText) findViewById(R.id.screen_network_editText_ping_timer);
        mEtPongTimer = (EditText) findViewById(R.id.screen_network_editText_pong_timer);
        mEtRegRefresh = (EditText) findViewById(R.id.screen_network_editText_reg_refresh);
        mEtQosUpdateTimer = (EditText) findViewById(R.id.screen_network_editText_qos_update_timer);

        // One adapter variable is reused for each array, and each spinner keeps its own adapter
        // instance.
        ArrayAdapter<String> adapter;

        // Create string adapter for Spinner (Transport Layer)
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sSpinnerTransportItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter's item order equals sSpinnerTransportItems, so a selected position indexes
        // that array directly when saving.
        mSpTransport.setAdapter(adapter);

        // Create string adapter for Spinner (Response Routing)
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sSpinnerResponseRoutingItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The same position-to-array link applies here with sSpinnerResponseRoutingItems.
        mSpResponseRouting.setAdapter(adapter);

        // Create string adapter for proxy discovery (not attached to any spinner)
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sSpinnerProxydiscoveryItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Set current values
        mEtProxyHost.setText(mConfigurationService.getString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "demo1.voip.example"));
        // Integer settings are stored as ints but shown as text. A stored port such as 5060 is
        // displayed as "5060" and parsed back in onPause.
        mEtProxyPort.setText(Integer.toString(mConfigurationService.getInt("NETWORK_PCSCF_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_PCSCF_PORT)));
        mRCSFact.setText(mConfigurationService.getString("RCS_CONF_FACT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sip:Conference-Factory@voip.example"));
        mEtSessionExpires.setText(Integer.toString(mConfigurationService.getInt("QOS_SIP_CALLS_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_QOS_SIP_CALLS_TIMEOUT)));
        mEtTlsPort.setText(Integer.toString(mConfigurationService.getInt("NETWORK_TLS_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_TLS_PORT)));
        // The stored transport text is turned into a position by getSpinnerIndex. A stored "TLS"
        // selects position 2, while an unknown value selects position 0, "TCP".
        mSpTransport.setSelection(getSpinnerIndex(mConfigurationService.getString("NETWORK_TRANSPORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", sSpinnerTransportItems[0]), sSpinnerTransportItems));
        mSpResponseRouting.setSelection(getSpinnerIndex(mConfigurationService.getString("NETWORK_RESPONSE_ROUTING.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", sSpinnerResponseRoutingItems[0]), sSpinnerResponseRoutingItems));
        // Check boxes reflect stored booleans directly, and SigComp defaults to unchecked.
        mCbSigComp.setChecked(mConfigurationService.getBoolean("NETWORK_USE_SIGCOMP.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));

        // initialize keep alive check box. If it is set to true, then check it, else
        // false
        boolean is_keep = mConfigurationService.getBoolean(
                "NETWORK_USE_KEEPALIVE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        // Logs the loaded keep-alive value. Keep-alive defaults to true when the key is absent,
        // unlike the other booleans here.
        KinLog.i(TAG, "is keep is set" + is_keep);
        if (is_keep)
            mCbKeepAlive.setChecked(true);
        else
            mCbKeepAlive.setChecked(false);

        /* Now do the same for precondition */
        boolean is_precondition = mConfigurationService.getBoolean("NETWORK_USE_PRECONDITION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                false);
        // Precondition defaults to false. The if/else only mirrors the boolean into the check box.
        KinLog.i(TAG, "is Precondition is set" + is_precondition);
        if (is_precondition)
            mCbPrecondition.setChecked(true);
        else
            mCbPrecondition.setChecked(false);

        // The SecAgree TLS box is checked from its own key, and the block below then decides
        // whether the user may change it.
        mCbSecAgreeTls.setChecked(mConfigurationService.getBoolean("NETWORK_USE_SECAGREE_TLS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false));
        // The transport is read again with lowercase "tcp" as the default. The comparisons below
        // ignore case, so this still matches "TCP".
        String transport = mConfigurationService.getString("NETWORK_TRANSPORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "tcp");
        KinLog.i(TAG, transport);
        // TCP or UDP enables the SecAgree TLS box and TLS disables it. TCPoIPSec and UDPoIPSec
        // leave the box in its layout-defined state.
        if (transport.equalsIgnoreCase("TCP")
                || transport.equalsIgnoreCase("UDP"))
            mCbSecAgreeTls.setEnabled(true);
        else if (transport.equalsIgnoreCase("TLS")) {
            mCbSecAgreeTls.setEnabled(false);
        }
        // The activation URL field is loaded only from the stage-1 key, although onPause saves it
        // under both stage keys.
        mEtActivationServerUrl.setText(mConfigurationService.getString("ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "http://activation.voip.example/activation-server/2.0/activate"));
        mEtDiscoveryServerUrl.setText(mConfigurationService.getString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_DISCOVERY_URL));
        mCellId.setText(mConfigurationService.getString("NETWORK_CELL_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "31012000102FFFFFFF"));
        mSmsScUri.setText(mConfigurationService.getString("SMS_SC_URI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "sip:+15550100000@172.18.50.46"));
        // The MMSC URI defaults to an empty field when the key has never been set.
        mMmscUri.setText(mConfigurationService.getString("MMSC_URL_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", ""));
        mMmsProxy.setText(mConfigurationService.getString("MMS_PROXY_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMS_PROXY_CONFIG_SETTINGS));
        mMmsPort.setText(Integer.toString(mConfigurationService.getInt("MMS_PORT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMS_PORT_CONFIG_SETTINGS)));
        mConferenceUri.setText(mConfigurationService.getString("WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI));

       /* Now enable or disable service discovery */
        mCbDiscoveryAuth.setChecked(mConfigurationService.getBoolean(
                "SERVICE_DISCOVERY_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true));
        // This field is named for an MWI timer but is read from and saved to the NETWORK_SOC_TIMER
        // key.
        mEtMwiTimer.setText(Integer.toString(mConfigurationService.getInt(
                "NETWORK_SOC_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_SOC_TIMER)));
        mEtRPAckTR1Timer.setText(Integer.toString(mConfigurationService.getInt(
            "RP_ACK_TIMER_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                         NgnConfigurationEntry.DEFAULT_RP_ACK_TIMER_CONFIG_PREFS)));
        mEtPingTimer.setText(Integer.toString(mConfigurationService.getInt(
                "NETWORK_PING_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_NETWORK_PING_TIMER)));
        mEtPongTimer.setText(Integer.toString(mConfigurationService.getInt("NETWORK_PONG_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_NETWORK_PONG_TIMER)));

      // The registration refresh is read from the registration timeout key, with its constant used
      // as the default.
      mEtRegRefresh.setText(Integer.toString(mConfigurationService.getInt(
      "NETWORK_REGISTRATION_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
              NgnConfigurationEntry.DEFAULT_NETWORK_REGISTRATION_TIMEOUT)));

      mEtQosUpdateTimer.setText(Integer.toString(mConfigurationService.getInt(
              "NETWORK_QOS_UPDATE_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
              NgnConfigurationEntry.DEFAULT_NETWORK_QOS_UPDATE_TIMEOUT)));
        // Pull-back is kept as the strings "true" or "false" rather than a boolean. Any stored
        // text other than a case-insensitive "true" leaves the box unchecked.
        String pullback=mConfigurationService.getString("PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");
        if(pullback.equalsIgnoreCase("true")){
           mCbPullbackAuth.setChecked(true);
        } else {
            mCbPullbackAuth.setChecked(false);
        }

        // Add listeners
        addConfigurationListener(mEtProxyHost);
        // Every widget that onPause saves gets a listener. A widget left off this list would be
        // saved only if some other widget changed first.
        addConfigurationListener(mEtProxyPort);
        addConfigurationListener(mEtSessionExpires);
        addConfigurationListener(mEtTlsPort);
        // The Spinner overload reacts to item selection rather than text changes.
        addConfigurationListener(mSpTransport);
        addConfigurationListener(mSpResponseRouting);
        addConfigurationListener(mCbSigComp);
        addConfigurationListener(mCbKeepAlive);
        addConfigurationListener(mCbPrecondition);
        addConfigurationListener(mCbSecAgreeTls);
        addConfigurationListener(mEtActivationServerUrl);
        addConfigurationListener(mEtDiscoveryServerUrl);
        addConfigurationListener(mRCSFact);
        addConfigurationListener(mCellId);
        addConfigurationListener(mSmsScUri);
        addConfigurationListener(mMmscUri);
        addConfigurationListener(mMmsProxy);
        addConfigurationListener(mMmsPort);
        addConfigurationListener(mConferenceUri);
        addConfigurationListener(mEtMwiTimer);
        addConfigurationListener(mEtRPAckTR1Timer);
        addConfigurationListener(mCbDiscoveryAuth);
        addConfigurationListener(mCbPullbackAuth);
        addConfigurationListener(mEtPingTimer);
        addConfigurationListener(mEtPongTimer);
        addConfigurationListener(mEtRegRefresh);
        addConfigurationListener(mEtQosUpdateTimer);
    }


    /**
     * Saving only happens on pause, so values typed here reach the configuration when the screen
     * leaves the foreground and not on each keystroke.
     */
    @Override
    protected void onPause() {
        // Save only when a widget has been changed
        if (mComputeConfiguration) {
            // Text values are trimmed before saving, so " host " is stored as "host".
            mConfigurationService.putString("NETWORK_PCSCF_HOST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    mEtProxyHost.getText().toString().trim());
            // Numeric fields go through NgnStringUtils.parseInt with a second argument per key,
            // here 6000. These second arguments are literals and are not the NgnConfigurationEntry
            // defaults used when loading.
            mConfigurationService.putInt("NETWORK_PCSCF_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    NgnStringUtils.parseInt(mEtProxyPort.getText().toString().trim(),
                            6000));
            // Session expiry is saved under the QoS call timeout key with 3600 as the parseInt
            // second argument.
            mConfigurationService.putInt("QOS_SIP_CALLS_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    NgnStringUtils.parseInt(mEtSessionExpires.getText().toString().trim(),
                            3600));
            mConfigurationService.putInt("NETWORK_TLS_PORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    NgnStringUtils.parseInt(mEtTlsPort.getText().toString().trim(),
                            6001));
            // The saved transport string is taken from the static array at the spinner's position,
            // so position 2 stores "TLS". Reordering the array changes what is stored for the same
            // choice.
            mConfigurationService.putString("NETWORK_TRANSPORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", sSpinnerTransportItems[mSpTransport.getSelectedItemPosition()]);
            // The value just put is read back to refresh the SecAgree box's enabled state, using
            // the same TCP/UDP versus TLS rule as onCreate.
            String transport = mConfigurationService.getString("NETWORK_TRANSPORT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "tcp");
            KinLog.i(TAG, transport);
            if (transport.equalsIgnoreCase("TCP")
                    || transport.equalsIgnoreCase("UDP"))
                mCbSecAgreeTls.setEnabled(true);
            else if (transport.equalsIgnoreCase("TLS")) {
                mCbSecAgreeTls.setEnabled(false);
            }
            // Response routing is saved the same way, with position 0 stored as "PROXY" and
            // position 1 as "VIA".
            mConfigurationService.putString("NETWORK_RESPONSE_ROUTING.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", sSpinnerResponseRoutingItems[mSpResponseRouting.getSelectedItemPosition()]);
            mConfigurationService.putBoolean("NETWORK_USE_SIGCOMP.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mCbSigComp.isChecked());
            mConfigurationService.putBoolean("NETWORK_USE_KEEPALIVE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mCbKeepAlive.isChecked());
            mConfigurationService.putBoolean("NETWORK_USE_PRECONDITION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mCbPrecondition.isChecked());
            // The SecAgree choice is saved even when the box is disabled, keeping whatever checked
            // state it had.
            mConfigurationService.putBoolean("NETWORK_USE_SECAGREE_TLS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mCbSecAgreeTls.isChecked());
            mConfigurationService.putString("ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mEtActivationServerUrl.getText().toString().trim());
            // One field feeds both activation keys, so stage 1 and stage 2 always receive the same
            // trimmed URL from this screen.
            mConfigurationService.putString("ACTIVATION_URL_STAGE2.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mEtActivationServerUrl.getText().toString().trim());
            mConfigurationService.putString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mEtDiscoveryServerUrl.getText().toString().trim());
            mConfigurationService.putBoolean("SERVICE_DISCOVERY_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    mCbDiscoveryAuth.isChecked());
            mConfigurationService.putString("RCS_CONF_FACT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mRCSFact.getText().toString().trim());
            mConfigurationService.putString("NETWORK_CELL_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mCellId.getText().toString().trim());
            mConfigurationService.putString("SMS_SC_URI_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mSmsScUri.getText().toString().trim());
            mConfigurationService.putString("MMSC_URL_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mMmscUri.getText().toString().trim());
            mConfigurationService.putString("MMS_PROXY_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mMmsProxy.getText().toString().trim());
            // The MMS port uses 0 as the parseInt second argument, and the RP-ACK and pong timers
            // below do the same.
            mConfigurationService.putInt("MMS_PORT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnStringUtils.parseInt(mMmsPort.getText().toString().trim(), 0));
            mConfigurationService.putString("WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", mConferenceUri.getText().toString().trim());
            // The MWI timer field is written to NETWORK_SOC_TIMER with 100 as the parseInt second
            // argument.
            mConfigurationService.putInt("NETWORK_SOC_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    NgnStringUtils.parseInt(mEtMwiTimer.getText().toString().trim(), 100));
            mConfigurationService.putInt("RP_ACK_TIMER_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    NgnStringUtils.parseInt(mEtRPAckTR1Timer.getText().toString().trim(), 0));
            // Ping, registration and QoS update timers pass 120, 600 and 15 respectively as
            // parseInt second arguments.
            mConfigurationService.putInt("NETWORK_PING_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    NgnStringUtils.parseInt(mEtPingTimer.getText().toString().trim(),
                            120));
            mConfigurationService.putInt("NETWORK_PONG_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    NgnStringUtils.parseInt(mEtPongTimer.getText().toString().trim(),
                            0));
            mConfigurationService.putInt("NETWORK_REGISTRATION_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    NgnStringUtils.parseInt(mEtRegRefresh.getText().toString().trim(),
                            600));
            mConfigurationService.putInt("NETWORK_QOS_UPDATE_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    NgnStringUtils.parseInt(mEtQosUpdateTimer.getText().toString().trim(),
                            15));
            // The check box is written back as the same "true" or "false" strings that onCreate
            // compares against.
            if(mCbPullbackAuth.isChecked())
            mConfigurationService.putString("PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","true");
            else
                mConfigurationService.putString("PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","false");

            // All puts above are persisted by one commit. A false result is only logged, and the
            // values put remain in whatever state the service keeps them.
            if (!mConfigurationService.commit()) {
                KinLog.e(TAG, "Failed to commit() configuration");
            }

            // The flag is cleared even if commit failed, so the next pause saves again only after
            // another change.
            mComputeConfiguration = false;
        }


        // The superclass is called after saving, so the whole save runs before the base pause
        // handling.
        super.onPause();
    }

    /**
     * Marks the screen as changed whenever this radio button's checked state flips. It follows the
     * same pattern as the check box overload.
     */
    protected void addConfigurationListener(RadioButton radioButton) {
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mComputeConfiguration = true;
            }
        });
    }

    /**
     * Java picks this overload at compile time for EditText arguments, and it is the one onCreate
     * uses for all text fields.
     */
    protected void addConfigurationListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher(){
            // Any edit sets the flag, including one that restores the original text. onPause then
            // rewrites every key even if the values end up equal to what was stored.
            public void onTextChanged(CharSequence s, int start, int before, int count){
                mComputeConfiguration = true;
            }

            // The before and after callbacks do nothing. TextWatcher requires all three methods to
            // be implemented.
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            public void afterTextChanged(Editable s){}
        });
    }

    /**
     * Sets the dirty flag on any checked-state change, in either direction.
     */
    protected void addConfigurationListener(CheckBox checkBox) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mComputeConfiguration = true;
            }
        });
    }

    /**
     * Selecting an item sets the flag, including reselection through the listener. Clearing the
     * selection does not set it.
     */
    protected void addConfigurationListener(Spinner spinner) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                mComputeConfiguration = true;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Returns the first position whose entry matches value according to NgnStringUtils.equals with
     * its flag argument set to true. For value "udp" against the transport array, the comparison
     * at index 1 decides the result.
     */
    protected int getSpinnerIndex(String value, String[] values){
        for(int i = 0; i < values.length; ++i){
            if(NgnStringUtils.equals(value, values[i], true)){
                return i;
            }
        }
        // When nothing matches, position 0 is returned rather than -1, so setSelection always
        // receives a valid index for a non-empty array.
        return 0;
    }

    /**
     * Integer version of the lookup using exact equality. For value 7 in {3, 7, 9} it returns 1,
     * and for a value not in the array it returns 0.
     */
    protected int getSpinnerIndex(int value, int[] values){
        for(int i = 0; i < values.length; ++i){
            if(value == values[i]){
                return i;
            }
        }
        return 0;
    }
}
