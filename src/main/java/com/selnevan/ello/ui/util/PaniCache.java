package com.selnevan.ello.ui.util;

/**
 * The PaniCache class stores the PANI, the Wi-Fi MAC and the timestamp in a class.
 */
public class PaniCache {
    /**
     * Plain holder; callers set and read the public fields directly.
     */
    public String mWifiMac, mPani;
    public long mTimestamp;
 
}
