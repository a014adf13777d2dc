package com.selnevan.ello.ngn.sip;

/**
 * Known status for each AOR
 */
public enum NgnPresenceStatus {
    /**
     * Reordering constants changes their ordinal() values.
     */
    None,
    Offline,
    Busy,
    Away,
    Online,
    BeRightBack,
    OnThePhone,
    OutToLunch,
    HyperAvailable;
}
