// Stand-in for the native stack's ProxyVideoConsumer plugin registration.
package org.doubango.tinyWRAP;

public class ProxyVideoConsumer {
    private static boolean sRegistered;

    public static boolean registerPlugin() {
        sRegistered = true;
        return true;
    }
}
