// Stand-in for the native stack's RPMessage: the bytes of one encoded RP message.
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;

public class RPMessage {
    private final byte[] mBytes;

    RPMessage(byte[] bytes) {
        mBytes = bytes;
    }

    byte[] bytes() {
        return mBytes;
    }

    public long getPayloadLength() {
        return mBytes.length;
    }

    public long getPayload(ByteBuffer output, int size) {
        int n = Math.min(Math.min(size, output.capacity()), mBytes.length);
        for (int i = 0; i < n; i++) {
            output.put(i, mBytes[i]);
        }
        return n;
    }

    public void delete() {
    }
}
