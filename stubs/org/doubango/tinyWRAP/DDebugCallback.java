// Stand-in for the native stack's debug callback: receives the stack's trace lines.
package org.doubango.tinyWRAP;

import android.util.Log;

public class DDebugCallback {
    public DDebugCallback() {
    }

    public int OnDebugInfo(String message) {
        return Log.i("tinyWRAP", message);
    }
}
