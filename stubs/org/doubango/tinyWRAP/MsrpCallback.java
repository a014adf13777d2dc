// Stand-in for the native stack's MsrpCallback: the MSRP connection of a session reports through it.
package org.doubango.tinyWRAP;

public class MsrpCallback {
    public MsrpCallback() {
    }

    public int OnEvent(MsrpEvent e) {
        return 0;
    }
}
