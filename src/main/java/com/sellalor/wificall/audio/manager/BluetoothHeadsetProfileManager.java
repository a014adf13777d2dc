/*
 * Tracks the Bluetooth headset connection state, headset audio state and adapter state, and tells
 * registered listeners whether a Bluetooth indicator should be shown during a call. The
 * constructor registers a broadcast receiver and asks the adapter for a headset profile proxy. The
 * proxy arrives asynchronously in the service listener, which seeds the cached states from the
 * first connected device and notifies listeners. After that, broadcasts keep the cached integer
 * fields current, and the query methods read those fields. The indication is true only when a
 * foreground call is in one of the states 2 to 6 and the headset connection state is
 * STATE_CONNECTED. The owner releases resources with tearDown, which closes the proxy, and with
 * unregisterReceiver, which removes the receiver.
 */
package com.sellalor.wificall.audio.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.base.Preconditions;
import com.sellalor.wificall.incallui.CallModeler;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.google.android.collect.Lists;
import com.selnevan.ello.activation.dto.KinLog;

import java.util.List;

public class BluetoothHeadsetProfileManager {
    private static final String TAG = "SmartChat:BluetoothHeadsetProfileManager";

    /**
     * Callbacks fanned out by notifyListeners and notifyUIToDismissSettingsScreen; the force flag
     * is true for connection broadcasts, and from setBluetoothStates it is true only when the
     * snapshot state is STATE_CONNECTED.
     */
    protected interface BluetoothIndicatorListener {
        public void onBluetoothIndicationChange(boolean forceUpdateBluetoothStatus);
        public void notifyUIToDismissSettingsScreen();
    }

    private final Context mContext;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected or tearDown; the query
     * methods treat null as not connected.
     */
    private BluetoothHeadset mBluetoothHeadset;
    /**
     * Null when the device has no Bluetooth adapter, in which case init never requests a proxy, so
     * mBluetoothHeadset stays null.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Cached states start as disconnected or off and change only through broadcasts or the proxy
     * snapshot; isBluetoothHeadsetAudioOn, isBluetoothTurnedOn and the indication logic read these
     * values rather than querying the system.
     */
    private int mBluetoothHeadsetConnectionState = BluetoothHeadset.STATE_DISCONNECTED;
    private int mBluetoothAdapterState = BluetoothAdapter.STATE_OFF;
    private int mBluetoothHeadsetAudioState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED;
    /**
     * Recomputed only in setBluetoothStates and updateBluetoothIndication, so audio or adapter
     * broadcasts alone leave it unchanged.
     */
    private boolean mShowBluetoothIndication = false;

    private final CallModeler mCallModeler;

    /**
     * addBluetoothIndicatorListener keeps duplicates out, so each listener is called once per
     * notification.
     */
    private final List<BluetoothIndicatorListener> mListeners = Lists.newArrayList();

    private BroadcastReceiver mReceiver;

    public BluetoothHeadsetProfileManager(Context context, CallModeler callModeler) {
        mContext = context;
        mCallModeler = callModeler;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Must exist before init runs, because init passes it to registerReceiver.
        mReceiver = new BluetoothBroadcastReceiver();
        init(mContext);
    }

    /**
     * Asks the proxy directly instead of using the cached state, and only the first connected
     * device is checked; with two headsets connected, only index 0 decides the result.
     */
    protected boolean isBluetoothHeadSetConnected() {
        KinLog.d(TAG, "isBluetoothHeadSetConnected()...");
        boolean isConnected = false;
        if (mBluetoothHeadset != null) {
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            if (devices.size() > 0) {
                BluetoothDevice device = devices.get(0);
                isConnected |= mBluetoothHeadset.getConnectionState(device)
                    == BluetoothHeadset.STATE_CONNECTED;
                KinLog.d(TAG, "headset state = "
                                + mBluetoothHeadset.getConnectionState(device));
                KinLog.d(TAG, "headset address: " + device);
            }
        }
        KinLog.d(TAG, "isBluetoothHeadSetConnected: " + isConnected);
        return isConnected;
    }

    /**
     * Live query of the proxy for the first connected device, unlike isBluetoothHeadsetAudioOn,
     * which returns the cached broadcast audio state.
     */
    protected boolean isBluetoothAudioConnected() {
        if (mBluetoothHeadset == null) {
            KinLog.d(TAG, "isBluetoothAudioConnected: ==> "
                    + "FALSE (null mBluetoothHeadset)");
            return false;
        }
        List<BluetoothDevice> deviceList = mBluetoothHeadset.getConnectedDevices();
        if (deviceList.isEmpty()) {
            KinLog.d(TAG, "isBluetoothAudioConnected no connected devices.");
            return false;
        }

        BluetoothDevice device = deviceList.get(0);
        boolean isAudioOn = mBluetoothHeadset.isAudioConnected(device);
        KinLog.d(TAG, "isBluetoothAudioConnected: ==> isAudioOn = "
                + isAudioOn);
        return isAudioOn;
    }
    
    /**
     * Seeds the cached connection state from the proxy when it first connects. The audio state is
     * not read here and keeps its last broadcast value. With no connected device, the connection
     * state and indication keep their previous values, but the adapter state is still refreshed
     * and listeners are still notified.
     */
    private void setBluetoothStates() {
        boolean isConnected = false;
        if (mBluetoothHeadset != null) {
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            if (devices.size() > 0) {
                BluetoothDevice device = devices.get(0);
                isConnected |= mBluetoothHeadset.getConnectionState(device)
                    == BluetoothHeadset.STATE_CONNECTED;
                KinLog.d(TAG, "setBluetoothStates  - headset state = "
                                + mBluetoothHeadset.getConnectionState(device));
                KinLog.d(TAG, "setBluetoothStates  - headset address: " + device);
                KinLog.d(TAG, "setBluetoothStates  - isConnected: " + isConnected);
                mBluetoothHeadsetConnectionState =
                        mBluetoothHeadset.getConnectionState(device);   
                KinLog.d(TAG, "setBluetoothStates - mBluetoothHeadsetConnectionState: " 
                                                  + mBluetoothHeadsetConnectionState
                                                  + " mBluetoothHeadsetAudioState: "
                                                  + mBluetoothHeadsetAudioState);
                mShowBluetoothIndication = shouldShowBluetoothIndication(
                        mBluetoothHeadsetConnectionState,
                        mBluetoothHeadsetAudioState, mCallModeler);
            }
        }
        // The adapter is non-null here because this runs only from onServiceConnected, and the
        // proxy is requested only when the adapter exists.
        mBluetoothAdapterState = mBluetoothAdapter.getState();
        KinLog.d(TAG, "setBluetoothStates - mBluetoothAdapterState: " + mBluetoothAdapterState);
        notifyListeners(mBluetoothHeadsetConnectionState == BluetoothHeadset.STATE_CONNECTED);
    }

    /**
     * Returns the cached flag; callers wanting a fresh value after a call change must call
     * updateBluetoothIndication first.
     */
    protected boolean getBluetoothIndication() {
        KinLog.d(TAG, "getBluetoothIndication: ==> mShowBluetoothIndication = "
                + mShowBluetoothIndication);
        return mShowBluetoothIndication;
    }

    protected boolean isBluetoothHeadsetAudioOn() {
        boolean retVal = (mBluetoothHeadsetAudioState == BluetoothHeadset.STATE_AUDIO_CONNECTED);
        KinLog.d(TAG, "isBluetoothHeadsetAudioOn: " + retVal);
        return retVal;
    }

    /**
     * Recomputes from the cached states and the current foreground call, then passes the force
     * flag through unchanged to every listener.
     */
    protected void updateBluetoothIndication(boolean forceUpdateBluetoothStatus) {
        KinLog.d(TAG, "updateBluetoothIndication called...");
        mShowBluetoothIndication = shouldShowBluetoothIndication(mBluetoothHeadsetConnectionState,
                                                                 mBluetoothHeadsetAudioState,
                                                                 mCallModeler);
        KinLog.d(TAG, "updateBluetoothIndication, mShowBluetoothIndication: " + mShowBluetoothIndication);
        notifyListeners(forceUpdateBluetoothStatus);
    }

    protected void addBluetoothIndicatorListener(BluetoothIndicatorListener listener) {
        KinLog.d(TAG, "addBluetoothIndicatorListener...");
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    protected void removeBluetoothIndicatorListener(BluetoothIndicatorListener listener) {
        KinLog.d(TAG, "removeBluetoothIndicatorListener...");
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * The listener is called with the force flag whether or not the indication value actually
     * changed.
     */
    private void notifyListeners(boolean forceUpdateBluetoothStatus) {
        KinLog.d(TAG, "notifyListeners");
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onBluetoothIndicationChange(forceUpdateBluetoothStatus);
        }
    }

    private void init(Context context) {
        Preconditions.checkNotNull(context);
        KinLog.d(TAG, "init called...");
        if (mBluetoothAdapter != null) {
            // Asynchronous; the proxy is delivered later to mBluetoothProfileServiceListener, so
            // mBluetoothHeadset may still be null when the constructor returns.
            mBluetoothAdapter.getProfileProxy(context, mBluetoothProfileServiceListener,
                                              BluetoothProfile.HEADSET);
        } else {
            KinLog.d(TAG, "Bluetooth is not supported!");
        }
        // Each of the three actions registered here maps to one branch in
        // BluetoothBroadcastReceiver.onReceive.
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        context.registerReceiver(mReceiver, filter);
    }

    /**
     * Closes only the proxy; the broadcast receiver stays registered until unregisterReceiver is
     * called.
     */
    protected void tearDown() {
        KinLog.d(TAG, "tearDown");
        if (mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
    }
    private BluetoothProfile.ServiceListener mBluetoothProfileServiceListener =
        new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The cast relies on init requesting the proxy only for BluetoothProfile.HEADSET.
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            KinLog.d(TAG, "onServiceConnected - Got BluetoothHeadset: " + mBluetoothHeadset);
            setBluetoothStates();
        }
        @Override
        public void onServiceDisconnected(int profile) {
            KinLog.d(TAG, "onServiceDisconnected");
            // The cached states are left as they were, so isBluetoothHeadsetAudioOn and
            // getBluetoothIndication keep returning their last values.
            mBluetoothHeadset = null;
        }
    };
    
    /**
     * The audio state is logged but does not affect the result. For example, a foreground call in
     * state 3 with STATE_CONNECTED gives true; state 7, a missing foreground call or
     * STATE_CONNECTING gives false.
     */
    private boolean shouldShowBluetoothIndication(int bluetoothConnectionState,
            int bluetoothAudioState, CallModeler callModeler) {
        boolean showBluetoothIndication = false;
            KinLog.d(TAG, "shouldShowBluetoothIndication, bluetoothState: " +
                    bluetoothConnectionState + " bluetoothAudioState: " + bluetoothAudioState);
            // 1 selects the foreground call
            Call fgCall = callModeler.getCurrentCall(1);
            if (fgCall == null) {
                KinLog.d(TAG, "shouldShowBluetoothIndication no calls in foreground.");
                return showBluetoothIndication;
            }
            // Call states 2..6 are the ones in which the indication may be shown
            switch (fgCall.getState()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (bluetoothConnectionState == BluetoothHeadset.STATE_CONNECTED) {
                    showBluetoothIndication = true;
                }
                break;
            default: // do nothing
                break;
            }
        return showBluetoothIndication;
    }

    private class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            KinLog.d(TAG, "mReceiver, action: " + action);
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                mBluetoothHeadsetConnectionState = intent.getIntExtra(
                        BluetoothHeadset.EXTRA_STATE, 
                        BluetoothHeadset.STATE_DISCONNECTED); 

                KinLog.d(TAG, "ACTION_CONNECTION_STATE_CHANGED");
                KinLog.d(TAG, "new bluetoothheadset connection state: " +
                        mBluetoothHeadsetConnectionState);
                // Transitional states such as STATE_CONNECTING are stored but trigger no recompute
                // or notification; only the final connected or disconnected state does.
                if (mBluetoothHeadsetConnectionState == BluetoothHeadset.STATE_CONNECTED
                    || mBluetoothHeadsetConnectionState == BluetoothHeadset.STATE_DISCONNECTED) {

                    updateBluetoothIndication(true);
                    // Sent after the listeners have already received the recomputed indication.
                    notifyUIToDismissSettingsScreen();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Cached only; listeners are not notified, so isBluetoothTurnedOn reflects this
                // value on its next call.
                mBluetoothAdapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                                            BluetoothAdapter.STATE_OFF);
                KinLog.d(TAG, "ACTION_STATE_CHANGED");
                KinLog.d(TAG, "new bluetooth adapter state: " + mBluetoothAdapterState);

            } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                KinLog.d(TAG, "ACTION_AUDIO_STATE_CHANGED");
                // The indication is not recomputed here, so a new audio state takes effect in
                // isBluetoothHeadsetAudioOn at once, and in the indicator only after a later
                // update.
                mBluetoothHeadsetAudioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 
                        BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                KinLog.d(TAG, "new bluetoothheadset audio state: " + mBluetoothHeadsetAudioState);
            }       
        }
    }

    protected boolean isBluetoothTurnedOn() {
        // Uses the cached value from the last adapter broadcast or the proxy snapshot, so it stays
        // false until one of them arrives.
        boolean result = (mBluetoothAdapterState == BluetoothAdapter.STATE_ON);
        KinLog.d(TAG, "isBluetoothTurnedOn: " + result);
        return result;
    }
    protected void unregisterReceiver() {
        // Pairs with registerReceiver in init; Context.unregisterReceiver throws
        // IllegalArgumentException if the receiver is not registered, for example on a second
        // call.
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Called only when a connection broadcast reports STATE_CONNECTED or STATE_DISCONNECTED.
     */
    private void notifyUIToDismissSettingsScreen() {
        KinLog.d(TAG, "notifyUIToDismissSettingsScreen");
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).notifyUIToDismissSettingsScreen();
        }
    }
}
