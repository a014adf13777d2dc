// Stand-in for the native stack's DialogEvent (dialog connecting, connected, terminating, terminated).
package org.doubango.tinyWRAP;

public class DialogEvent extends SipEvent {
    DialogEvent(int code, String phrase, SipSession session, SipMessage message) {
        super(code, phrase, session, message);
    }

    public void incrCallCount() {
        getBaseSession().stack().callCount(1);
    }

    public void dcrCallCount() {
        getBaseSession().stack().callCount(-1);
    }

    public float getJitter() {
        return 0f;
    }

    public int getPacketLoss() {
        return 0;
    }
}
