package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.activation.dto.KinLog;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.SipSession;

/**
 * Base of every SIP dialog the engine keeps: it holds the stack, the connection state that the
 * dialog events set, the URIs, and a reference count; each subclass supplies the stack's
 * session object through getSession().
 */
public abstract class NgnSipSession {
    private static final String TAG = "SmartChat:NgnSipSession";

    public enum ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATING,
        TERMINATED
    }

    protected final NgnSipStack mSipStack;
    private ConnectionState mConnectionState = ConnectionState.NONE;
    private String mFromUri;
    private String mRemotePartyUri;
    private String mSigCompId;
    protected int mGroupId;
    private int mRefCount = 1;

    protected NgnSipSession(NgnSipStack sipStack) {
        mSipStack = sipStack;
    }

    protected abstract SipSession getSession();

    public long getId() {
        return getSession().getId();
    }

    /**
     * The session starts with one reference; the stack's session object is deleted when the last
     * one is given back.
     */
    public synchronized int incRef() {
        return ++mRefCount;
    }

    public synchronized int decRef() {
        if (--mRefCount == 0) {
            delete();
        }
        return mRefCount;
    }

    public void delete() {
        KinLog.d(TAG, "delete session " + getId());
        getSession().delete();
    }

    public boolean addCaps(String name) {
        return getSession().addCaps(name);
    }

    public boolean addCaps(String name, String value) {
        return getSession().addCaps(name, value);
    }

    public boolean addHeader(String name, String value) {
        return getSession().addHeader(name, value);
    }

    public boolean removeHeader(String name) {
        return getSession().removeHeader(name);
    }

    /**
     * A new id opens a SigComp compartment on the session; null closes it.
     */
    public void setSigCompId(String compId) {
        if (compId != null && !compId.equals(mSigCompId)) {
            getSession().addSigCompCompartment(compId);
        } else if (compId == null && mSigCompId != null) {
            getSession().removeSigCompCompartment();
        }
        mSigCompId = compId;
    }

    public String getFromUri() {
        return mFromUri;
    }

    public boolean setFromUri(String uri) {
        mFromUri = uri;
        return getSession().setFromUri(uri);
    }

    public boolean setToUri(String uri) {
        return getSession().setToUri(uri);
    }

    public String getRemotePartyUri() {
        return mRemotePartyUri;
    }

    public void setRemotePartyUri(String uri) {
        mRemotePartyUri = uri;
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(ConnectionState state) {
        mConnectionState = state;
    }

    public boolean isConnected() {
        return mConnectionState == ConnectionState.CONNECTED;
    }

    /**
     * 0 for a session that belongs to no group chat.
     */
    public int getGroupId() {
        return mGroupId;
    }

    /**
     * Only dialogs with media have a manager; the others return null.
     */
    public MediaSessionMgr getMediaSessionMgr() {
        return null;
    }
}
