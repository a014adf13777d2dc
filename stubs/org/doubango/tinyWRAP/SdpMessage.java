// Stand-in for the native stack's SdpMessage: the SDP text of a message body.
package org.doubango.tinyWRAP;

public class SdpMessage {
    private final String mText;

    SdpMessage(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }
}
