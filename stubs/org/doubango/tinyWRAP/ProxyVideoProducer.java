// Stand-in for the native stack's ProxyVideoProducer plugin registration.
package org.doubango.tinyWRAP;

public class ProxyVideoProducer {
    private static boolean sRegistered;

    public static boolean registerPlugin() {
        sRegistered = true;
        return true;
    }
}
