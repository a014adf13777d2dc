// Stand-in for the native stack's PublicationSession (presence publication; no PUBLISH is sent by the project).
package org.doubango.tinyWRAP;

public class PublicationSession extends SipSession {
    public PublicationSession(SipStack stack) {
        super(stack);
    }
}
