package com.ixvolia.android.services.telephony.common;

/**
 * Audio routes as bits; a mask of them gives the supported routes.
 */
public class AudioMode {
    public static final int EARPIECE = 0x00000001;
    public static final int BLUETOOTH = 0x00000002;
    public static final int WIRED_HEADSET = 0x00000004;
    public static final int SPEAKER = 0x00000008;

    /**
     * Whichever of the two is present: a plugged headset replaces the earpiece.
     */
    public static final int WIRED_OR_EARPIECE = EARPIECE | WIRED_HEADSET;

    private static final int[] MODES = { EARPIECE, BLUETOOTH, WIRED_HEADSET, SPEAKER };
    private static final String[] NAMES = { "EARPIECE", "BLUETOOTH", "WIRED_HEADSET", "SPEAKER" };

    /**
     * Names the bits of a mode or mask, for example "[EARPIECE|SPEAKER]".
     */
    public static String toString(int mode) {
        StringBuilder buffer = new StringBuilder("[");
        for (int i = 0; i < MODES.length; i++) {
            if ((mode & MODES[i]) != 0) {
                if (buffer.length() > 1) {
                    buffer.append('|');
                }
                buffer.append(NAMES[i]);
            }
        }
        return buffer.append(']').toString();
    }
}
