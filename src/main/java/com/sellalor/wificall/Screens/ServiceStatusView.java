/*
 * Shows the service's registration state as a heading, a detail line and an action button, and
 * keeps them up to date. updateRegistrationStatus reads the current status and the connected
 * access point name, then maps the status to one display method. It runs on every resume and
 * whenever the registration-state broadcast arrives. Each display method sets the heading text and
 * colour, and most also set the detail text and the button. A button, when shown, starts a remedy
 * for that status (restarting registration, opening the Wi-Fi calling settings screen, or asking
 * to become the default SMS app) and then hides itself.
 */
package com.sellalor.wificall.Screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.SmartChatApplication;
import com.sellalor.wificall.ui.Utils;
import com.sellalor.wificall.ui.WiFiCallingSettingsScreen;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

/** Page showing the registration status of the service. */
public class ServiceStatusView extends Activity {
    private static final String TAG = "SmartChat::StatusView";

    // The views in the status page
    private TextView tvNetworkStatus;
    /**
     * Detail line under the heading; its text comes from a string resource, and in the registered,
     * connecting and access-point states the SSID is appended to it.
     */
    private TextView tvWiFiCallingStatus;
    /**
     * One button shared by every status. Each display method either hides it or sets its label and
     * replaces its click handler, so a handler from an earlier status never stays active while the
     * button is visible.
     */
    private Button enableButton;

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        KinLog.i(TAG, "Enter onCreate");

        // Must be called before setContentView, because Android throws if a window feature is
        // requested after the content has been set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.status_settings_screen );
        // The views are looked up once here and reused by every display method, so none of them
        // may run before onCreate.
        tvNetworkStatus = (TextView) findViewById( R.id.network_status );
        tvWiFiCallingStatus = (TextView) findViewById( R.id.wifi_calling_status );
        enableButton = (Button) findViewById( R.id.button_enable );

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.selnevan.ello.INTENT_AP_LIST_CHANGED" );
        intentFilter.addAction( "com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED" );
        // Registered for the whole activity lifetime, not only while the page is visible, so
        // status broadcasts update the views even while it is paused; the matching unregister is
        // in onDestroy.
        registerReceiver( mEventReceiver, intentFilter );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fills the views the first time, since onCreate draws no status, and re-reads the status
        // each time the page returns to the front.
        updateRegistrationStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver, which refers to this
        // activity, would stay registered after the activity is gone.
        unregisterReceiver( mEventReceiver );
    }

    /** Event receiver */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();
            KinLog.d(TAG, "mEventReceiver onReceive : action : " + action);
            //The action can be registration event, etc.
            if ( action.equals( "com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED" ) ) {
                updateRegistrationStatus();
            }
        }
    };

    /**
     * The only success state: the heading uses the header colour instead of red, no button is
     * offered, and the detail line ends with the SSID, which is an empty string when no access
     * point name was found.
     */
    private void displayStatusRegistered( final String SSID ) {
        tvNetworkStatus.setText( R.string.app_connected );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.settings_header_text_background ) );
        enableButton.setVisibility( View.GONE );
        tvWiFiCallingStatus.setText( SmartChatApplication.getContext().getString( R.string.wifi_active_on ) + SSID );
    }

    /**
     * Offers a retry. The click restarts registration and hides the button straight away, so
     * further taps cannot start more restarts before the next status refresh decides whether to
     * show it again.
     */
    private void displayStatusNotRegistered( final String SSID ) {
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        tvWiFiCallingStatus.setText( SmartChatApplication.getContext().getString( R.string.error_unable_to_register_for_service ) );
        enableButton.setVisibility( View.VISIBLE );
        enableButton.setText( R.string.status_connect );
        enableButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                RegistrationRulesUtil.restartRegistration();
                enableButton.setVisibility( View.GONE );
            }
        } );
    }

    /**
     * Both the detail line and the button label end with the SSID. For an SSID of "HomeNet" the
     * label reads the enable-AP string, a space, then HomeNet; with an empty SSID the label ends
     * with the space.
     */
    private void displayAPNotEnabled( final String SSID ) {
        String s = SmartChatApplication.getContext().getString( R.string.ap_not_enabled );
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        tvWiFiCallingStatus.setText( s + SSID );
        enableButton.setVisibility( View.VISIBLE );
        enableButton.setText( SmartChatApplication.getContext().getString( R.string.status_enable_ap ) + " " + SSID );
        // Open the Wi-Fi calling settings screen
        enableButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                // The intent is built on the application context rather than this activity, so
                // FLAG_ACTIVITY_NEW_TASK is needed to start it; CLEAR_TOP together with SINGLE_TOP
                // reuses a settings screen already on top of that task instead of stacking
                // another.
                final Intent wifiCallingSettingsIntent = new Intent( SmartChatApplication.getContext(), WiFiCallingSettingsScreen.class );
                wifiCallingSettingsIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                SmartChatApplication.getContext().startActivity( wifiCallingSettingsIntent );
                enableButton.setVisibility( View.GONE );
            }
        } );
    }

    /**
     * Offers the same retry button as the not-registered state; only the detail text differs,
     * naming the weak signal.
     */
    private void displayStatusWeakRssi( final String SSID ) {
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        tvWiFiCallingStatus.setText( SmartChatApplication.getContext().getString( R.string.weak_wifi_signal ) );
        enableButton.setVisibility( View.VISIBLE );
        enableButton.setText( R.string.status_connect );
        enableButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                RegistrationRulesUtil.restartRegistration();
                enableButton.setVisibility( View.GONE );
            }
        } );
    }

    /**
     * Reached only when pullback is enabled (see updateRegistrationStatus); the button opens the
     * same settings screen as the access-point case.
     */
    private void displayStatusWifiCallingNotEnabled() {
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        tvWiFiCallingStatus.setText( SmartChatApplication.getContext().getString( R.string.wiFi_calling_disabled ) );
        enableButton.setVisibility( View.VISIBLE );
        enableButton.setText( R.string.status_enable_wifi );
        // Open the Wi-Fi calling settings screen
        enableButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                final Intent wifiCallingSettingsIntent = new Intent( SmartChatApplication.getContext(), WiFiCallingSettingsScreen.class );
                wifiCallingSettingsIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                SmartChatApplication.getContext().startActivity( wifiCallingSettingsIntent );
                enableButton.setVisibility( View.GONE );
            }
        } );
    }

    /**
     * The context passed in is this activity, and the click handler later uses it for
     * setDefaultSmsApp. The click checks the default-SMS state again, so if the app became the
     * default after the page was drawn, the button only hides itself.
     */
    private void displayStatusAppNotDefault( final Context context ) {
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        tvWiFiCallingStatus.setText( SmartChatApplication.getContext().getString( R.string.default_messaging_app ) );
        enableButton.setVisibility( View.VISIBLE );
        enableButton.setText( R.string.status_make_app_default );
        enableButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                if ( !UIUtils.isDefaultSmsApp() ) {
                    UIUtils.setDefaultSmsApp( context );
                }
                enableButton.setVisibility( View.GONE );
            }
        } );
    }

    /**
     * While a cellular call is active the page just explains the state; no action is offered, so
     * the button is hidden.
     */
    private void displayStatusCSCallActive() {
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        enableButton.setVisibility( View.GONE );
        tvWiFiCallingStatus.setText( SmartChatApplication.getContext().getString( R.string.cellularcallactive_notrovedin ) );
    }

    private void displayStatusWifiNotConnected() {
        // The heading shows not connected, the detail line is cleared and the button is hidden.
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        enableButton.setVisibility( View.GONE );
        tvWiFiCallingStatus.setText( "" );
    }

    private void displayStatusWifiNotEnabled() {
        // As with the not-connected case, the heading shows not connected, the detail line is
        // cleared and the button is hidden.
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        enableButton.setVisibility( View.GONE );
        tvWiFiCallingStatus.setText( "" );
    }

    /**
     * Same pattern as the cellular-call state: a fixed explanation and no button.
     */
    private void displayStatusMsgProcessing() {
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        enableButton.setVisibility( View.GONE );
        tvWiFiCallingStatus.setText( SmartChatApplication.getContext().getString( R.string.unsupposrtedsms_mms_processing ) );
    }

    private void displayStatusCellularFirst() {
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        tvWiFiCallingStatus.setText( SmartChatApplication.getContext().getString( R.string.strong_cellular_signal ) );
    }

    /**
     * Connecting still shows the not-connected heading; the detail line is the polling string
     * followed by the current SSID.
     */
    private void displayStatusConnecting( final String SSID ) {
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        enableButton.setVisibility( View.GONE );
        tvWiFiCallingStatus.setText( SmartChatApplication.getContext().getString( R.string.str_started_rssi_polling ) + SSID );
    }

    /**
     * Handles statuses that have no case of their own: it resets the heading and hides the button,
     * and the detail line keeps whatever text it last had.
     */
    private void displayStatusDefault() {
        tvNetworkStatus.setText( getString( R.string.app_not_connected ) );
        tvNetworkStatus.setTextColor( getResources().getColor( R.color.error_status_red ) );
        enableButton.setVisibility( View.GONE );
    }

    private void updateRegistrationStatus() {
        // A null or empty access point name becomes "", so the display methods append nothing
        // rather than the text "null". For example, with no name the connecting detail line is
        // just the polling string.
        String SSID = Utils.getConnectedAPName();
        if ( SSID == null || SSID.isEmpty() ) {
            SSID = "";
        }
        // The status is read fresh on every call; the page keeps no status of its own between
        // refreshes.
        final RegistrationRulesUtil.RegistrationStatus regStatus = RegistrationRulesUtil.getCurrentRegStatus();
        KinLog.i(TAG, "Registration Status = " + regStatus);

        switch ( regStatus ) {
            case STATUS_WIFI_CALLING_NOT_ENABLED:
                // When pullback is off, this status changes nothing, and the views keep whatever
                // the previous status displayed.
                if ( RegistrationRulesUtil.isPullbackEnabled() ) {
                    displayStatusWifiCallingNotEnabled();
                }
                break;

            // App not default SMS app
            case STATUS_APP_NOT_DEFAULT:
                // Passes this activity, which the button's click handler captures as the context
                // for changing the default SMS app.
                displayStatusAppNotDefault( this );
                break;

            case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
                displayStatusCSCallActive();
                break;

            case STATUS_NOT_REGISTERED:
                displayStatusNotRegistered( SSID );
                break;

            case STATUS_REGISTERED:
                displayStatusRegistered( SSID );
                break;

            case STATUS_NOT_REGISTERED_MSG_PROCESSING:
                displayStatusMsgProcessing();
                break;

            case STATUS_CONNECTING:
                displayStatusConnecting( SSID );
                break;

            case STATUS_NOT_REGISTERED_WEAK_RSSI:
                displayStatusWeakRssi( SSID );
                break;

            case STATUS_NOT_REGISTERED_AP_NOT_ENABLED:
                displayAPNotEnabled( SSID );
                break;

            case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
                displayStatusWifiNotConnected();
                break;

            case STATUS_DEREGISTERED_WIFI_NOT_ENABLED:
                displayStatusWifiNotEnabled();
                break;

            case STATUS_CELLULAR_FIRST_NEEDED:
                displayStatusCellularFirst();

            default:
                displayStatusDefault();
                break;
        }
    }
}
