package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.ngn.utils.NgnObservableHashMap;

/**
 * A PUBLISH dialog, found by the dialog events through its id. The engine publishes no presence
 * (NgnSipService.PresencePublish answers false), so no publication is opened and the lookups
 * find none.
 */
public abstract class NgnPublicationSession extends NgnSipSession {
    private static final NgnObservableHashMap<Long, NgnPublicationSession> sSessions = new NgnObservableHashMap<Long, NgnPublicationSession>(true);

    protected NgnPublicationSession(NgnSipStack sipStack) {
        super(sipStack);
    }

    /**
     * Called by a publication once its stack session exists.
     */
    protected static void addSession(NgnPublicationSession session) {
        synchronized (sSessions) {
            sSessions.put(session.getId(), session);
        }
    }

    public static NgnPublicationSession getSession(long id) {
        synchronized (sSessions) {
            return sSessions.get(id);
        }
    }
}
