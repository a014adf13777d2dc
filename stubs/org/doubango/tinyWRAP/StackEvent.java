// Stand-in for the native stack's StackEvent (started, stopped, keep-alive, IPsec).
package org.doubango.tinyWRAP;

public class StackEvent extends SipEvent {
    StackEvent(int code, String phrase) {
        super(code, phrase, null, null);
    }
}
