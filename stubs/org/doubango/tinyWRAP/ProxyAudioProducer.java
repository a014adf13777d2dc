// Stand-in for the native stack's ProxyAudioProducer plugin registration.
package org.doubango.tinyWRAP;

public class ProxyAudioProducer {
    private static boolean sRegistered;

    public static boolean registerPlugin() {
        sRegistered = true;
        return true;
    }
}
