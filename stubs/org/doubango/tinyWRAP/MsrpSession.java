// Stand-in for the native stack's MsrpSession: chat sessions whose far end accepts; sent MSRP chunks are kept as SEND records.
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;

public class MsrpSession extends InviteSession {
    private MsrpCallback mCallback;

    public MsrpSession(SipStack stack) {
        super(stack);
    }

    public boolean setCallback(MsrpCallback callback) {
        mCallback = callback;
        return true;
    }

    public boolean callMsrp(String remoteUri, ActionConfig config) {
        return dial(remoteUri, twrap_media_type_t.twrap_media_msrp, config, false);
    }

    public boolean sendMessage(ByteBuffer payload, long len) {
        if (!connected()) {
            return false;
        }
        // Unlike the native stack, no MSRP connection carries the chunk: the SEND record is only
        // passed to stack().sent, and nothing reports back through the callback.
        stack().sent(SipMessage.request("SEND", toUri()).header("To", toUri()).header("From", fromUri())
                .content(MessagingSession.bytes(payload, len)));
        return true;
    }

    boolean receive(byte[] content) {
        final MsrpCallback callback = mCallback;
        if (callback == null || !connected()) {
            return false;
        }
        final MsrpEvent event = new MsrpEvent(tmsrp_event_type_t.tmsrp_event_type_message, new MsrpMessage(content));
        stack().post(new Runnable() {
            @Override
            public void run() {
                callback.OnEvent(event);
            }
        });
        return true;
    }
}
