package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.activation.dto.KinLog;

import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;

/**
 * The engine's SIP stack: the native stack plus the states the SIP service tracks for it. start()
 * and stop() only ask for the change; the stack events (started, stopped, failed) then set the
 * final state, as do the IPsec events for the tunnel.
 */
public class NgnSipStack extends SipStack {
    private static final String TAG = "SmartChat:NgnSipStack";

    public enum STACK_STATE {
        NONE,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }

    public enum IPSEC_STATE {
        INIT,
        TUNNEL_ONGOING,
        TUNNEL_UP,
        TUNNEL_DOWN
    }

    private volatile STACK_STATE mState = STACK_STATE.NONE;
    private volatile IPSEC_STATE mIPSecState = IPSEC_STATE.INIT;
    private String mCompId;

    public NgnSipStack(SipCallback callback, String realmUri, String impiUri, String impuUri) {
        super(callback, realmUri, impiUri, impuUri);
    }

    @Override
    public boolean start() {
        KinLog.i(TAG, "start");
        setState(STACK_STATE.STARTING);
        return super.start();
    }

    @Override
    public boolean stop() {
        KinLog.i(TAG, "stop");
        setState(STACK_STATE.STOPPING);
        return super.stop();
    }

    public STACK_STATE getState() {
        return mState;
    }

    public void setState(STACK_STATE state) {
        KinLog.d(TAG, "stack state " + mState + " -> " + state);
        mState = state;
    }

    public IPSEC_STATE getIPSecState() {
        return mIPSecState;
    }

    public void setIPSecState(IPSEC_STATE state) {
        KinLog.d(TAG, "IPsec state " + mIPSecState + " -> " + state);
        mIPSecState = state;
    }

    /**
     * The SigComp compartment id the sessions of this stack use; null when SigComp is off.
     */
    public String getSigCompId() {
        return mCompId;
    }

    public void setSigCompId(String compId) {
        mCompId = compId;
    }
}
