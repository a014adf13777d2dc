// Stand-in for the native stack's ProxyAudioConsumer plugin registration.
package org.doubango.tinyWRAP;

public class ProxyAudioConsumer {
    private static boolean sRegistered;

    public static boolean registerPlugin() {
        sRegistered = true;
        return true;
    }
}
