// Stand-in for the native stack's OptionsSession: sends OPTIONS, which the network takes.
package org.doubango.tinyWRAP;

public class OptionsSession extends SipSession {
    public OptionsSession(SipStack stack) {
        super(stack);
    }

    public boolean sendOpt(String remoteUri) {
        if (!stack().running()) {
            return false;
        }
        setToUri(remoteUri);
        request("OPTIONS", remoteUri, null, null, null);
        return true;
    }
}
