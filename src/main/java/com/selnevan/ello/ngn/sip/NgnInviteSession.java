package com.selnevan.ello.ngn.sip;

import android.content.Context;

import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.media.NgnMediaType;

import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.MediaSessionMgr;

/**
 * An INVITE dialog (call or MSRP chat): its media type, the call state the invite and dialog
 * events set, the hold flags and whether it was referred into a conference.
 */
public abstract class NgnInviteSession extends NgnSipSession {

    public enum InviteState {
        NONE,
        INCOMING,
        INPROGRESS,
        RINGING,
        EARLY_MEDIA,
        PRECONDITION,
        INCALL,
        CALLWAITING,
        HOLD,
        HOLD_INPROGRESS,
        REMOTEHOLD,
        TERMINATING,
        TERMINATED
    }

    public enum ReferredState {
        NONE,
        REFERRED
    }

    protected NgnMediaType mMediaType;
    private InviteState mState = InviteState.NONE;
    private ReferredState mReferredState = ReferredState.NONE;
    private boolean mLocalHold;
    private boolean mRemoteHold;
    private Context mContext;

    protected NgnInviteSession(NgnSipStack sipStack) {
        super(sipStack);
    }

    @Override
    protected abstract InviteSession getSession();

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    public InviteState getState() {
        return mState;
    }

    public void setState(InviteState state) {
        mState = state;
    }

    /**
     * True from the first request or answer until the dialog is ending.
     */
    public boolean isActive() {
        return mState != InviteState.NONE && mState != InviteState.TERMINATING && mState != InviteState.TERMINATED;
    }

    public ReferredState getReferredState() {
        return mReferredState;
    }

    public void setReferredState(ReferredState referredState) {
        mReferredState = referredState;
    }

    public boolean isLocalHeld() {
        return mLocalHold;
    }

    public void setLocalHold(boolean localHold) {
        mLocalHold = localHold;
    }

    public boolean isRemoteHeld() {
        return mRemoteHold;
    }

    public void setRemoteHold(boolean remoteHold) {
        mRemoteHold = remoteHold;
    }

    /**
     * The screen that shows this session; the application context is used while none is set.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext != null ? mContext : NgnApplication.getContext();
    }

    @Override
    public MediaSessionMgr getMediaSessionMgr() {
        return getSession().getMediaMgr();
    }
}
