// Stand-in for the native stack's MsrpMessage: an MSRP SEND request and its content.
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;

public class MsrpMessage {
    private final byte[] mContent;

    MsrpMessage(byte[] content) {
        mContent = content;
    }

    public boolean isRequest() {
        return true;
    }

    public long getMsrpContentLength() {
        return mContent.length;
    }

    public long getMsrpContent(ByteBuffer output, int size) {
        return new RPMessage(mContent).getPayload(output, size);
    }
}
