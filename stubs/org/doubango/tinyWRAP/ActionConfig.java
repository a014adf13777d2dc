// Stand-in for the native stack's ActionConfig: response line, extra headers and body of one action.
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ActionConfig {
    short mCode;
    String mPhrase;
    byte[] mPayload;
    final List<String[]> mHeaders = new ArrayList<String[]>();

    public ActionConfig() {
    }

    public boolean setResponseLine(short code, String phrase) {
        mCode = code;
        mPhrase = phrase;
        return true;
    }

    public boolean addHeader(String name, String value) {
        return mHeaders.add(new String[]{name, value});
    }

    public boolean addPayload(ByteBuffer payload, long len) {
        mPayload = MessagingSession.bytes(payload, len);
        return true;
    }

    /**
     * Frees nothing here, whereas the SWIG-generated class releases its native object.
     */
    public void delete() {
    }
}
