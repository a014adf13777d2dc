package com.sellalor.wificall.incallui;

/**
 * Callback interface to notify state change of
 * MediaRingTone, MediaVibration, etc
 *
 */
public interface IMediaStatusListener {

    /**
     * Informs that media is ready for playing
     */
    public void onMediaReady();

    /**
     * Informs that media has failed to prepare
     */
    public void onMediaError();

    /**
     * Informs that ringtone has completed
     * notifies caller that looping can be reset
     */
    public void onMediaCompleted();
}
