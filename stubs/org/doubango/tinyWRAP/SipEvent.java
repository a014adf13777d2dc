// Stand-in for the native stack's SipEvent: code, phrase, session and message of one stack event.
package org.doubango.tinyWRAP;

public class SipEvent {
    private final short mCode;
    private final String mPhrase;
    private final SipSession mSession;
    private final SipMessage mMessage;

    SipEvent(int code, String phrase, SipSession session, SipMessage message) {
        mCode = (short) code;
        mPhrase = phrase;
        mSession = session;
        mMessage = message;
    }

    public short getCode() {
        return mCode;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public SipSession getBaseSession() {
        return mSession;
    }

    public SipMessage getSipMessage() {
        return mMessage;
    }
}
