/*
 * Builds SUBSCRIBE dialogs through a static factory. The factory creates the stack's
 * SubscriptionSession, applies SigComp, sets the target URI and adds the event headers. It then
 * records the session in a static map keyed by the stack session id. Lookups by id read that map,
 * and delete() removes the entry before the stack session is deleted.
 */
package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.utils.NgnObservableHashMap;

import org.doubango.tinyWRAP.SubscriptionSession;

/**
 * A SUBSCRIBE dialog for an event package: the own registration state (reg) or a conference's
 * participants (conference). The NOTIFYs it brings are handled by the SIP service.
 */
public class NgnSubscriptionSession extends NgnSipSession {
    private static final String TAG = "SmartChat:NgnSubscriptionSession";

    public enum EventPackageType {
        None,
        Reg,
        Conference
    }

    /**
     * Shared by all stacks and keyed by the stack session id; every access locks the map itself.
     */
    private static final NgnObservableHashMap<Long, NgnSubscriptionSession> sSessions = new NgnObservableHashMap<Long, NgnSubscriptionSession>(true);

    private final SubscriptionSession mSession;
    private final EventPackageType mEventPackage;

    private NgnSubscriptionSession(NgnSipStack sipStack, String toUri, EventPackageType eventPackage) {
        super(sipStack);
        // Assigned first because each later step reaches the stack session through getSession(),
        // which returns this field.
        mSession = new SubscriptionSession(sipStack);
        mEventPackage = eventPackage;
        // Takes the stack's compartment id: a non-null id opens a compartment, while null does
        // nothing because no id is set yet.
        setSigCompId(mSipStack.getSigCompId());
        setRemotePartyUri(toUri);
        setToUri(toUri);
        switch (eventPackage) {
            case Reg:
                addHeader("Event", "reg");
                addHeader("Accept", "application/reginfo+xml");
                break;
            case Conference:
                addHeader("Event", "conference");
                addHeader("Accept", "application/conference-info+xml");
                break;
            // None adds neither an Event nor an Accept header.
            default:
                break;
        }
    }

    @Override
    protected SubscriptionSession getSession() {
        return mSession;
    }

    public static NgnSubscriptionSession createOutgoingSession(NgnSipStack sipStack, String toUri, EventPackageType eventPackage) {
        // Entered in the map only after the constructor finishes, so getId() can already read the
        // stack session.
        NgnSubscriptionSession session = new NgnSubscriptionSession(sipStack, toUri, eventPackage);
        synchronized (sSessions) {
            sSessions.put(session.getId(), session);
        }
        return session;
    }

    public static NgnSubscriptionSession getSession(long id) {
        synchronized (sSessions) {
            return sSessions.get(id);
        }
    }

    public EventPackageType getEventPackage() {
        return mEventPackage;
    }

    /**
     * Sends the SUBSCRIBE, or its refresh.
     */
    public boolean subscribe() {
        KinLog.d(TAG, "subscribe " + mEventPackage + " to " + getRemotePartyUri());
        return mSession.subscribe();
    }

    /**
     * Also forgets the dialog, so its later events find no session.
     */
    @Override
    public void delete() {
        // Removed before the stack session is deleted, while getId() can still read it.
        synchronized (sSessions) {
            sSessions.remove(getId());
        }
        super.delete();
    }
}
