package com.ixvolia.android.incallui;

import com.ixvolia.android.services.telephony.common.AudioMode;

import java.util.ArrayList;

/**
 * Keeps the audio route, the supported routes and the mute state the telephony side last
 * reported, and passes each report on to its listeners.
 */
public class AudioModeProvider {

    private static AudioModeProvider sAudioModeProvider;

    private int mAudioMode = AudioMode.EARPIECE;
    private boolean mMuted = false;
    /** Until the first report: speaker and earpiece, as with no headset. */
    private int mSupportedModes = AudioMode.EARPIECE | AudioMode.SPEAKER;
    private final ArrayList<AudioModeListener> mListeners = new ArrayList<AudioModeListener>();

    public interface AudioModeListener {
        void onAudioMode(int newMode);

        void onMute(boolean muted);

        void onSupportedAudioMode(int modeMask);

        /**
         * One of the Bluetooth codes of the audio routing (1001 off, 1002 on but no headset,
         * 1003 headset connection changed).
         */
        void updateBluetoothConnectionStatus(int connectionStatus);
    }

    public static synchronized AudioModeProvider getInstance() {
        if (sAudioModeProvider == null) {
            sAudioModeProvider = new AudioModeProvider();
        }
        return sAudioModeProvider;
    }

    private AudioModeProvider() {
    }

    public void onAudioModeChange(int newMode, boolean muted) {
        mAudioMode = newMode;
        mMuted = muted;
        for (AudioModeListener listener : new ArrayList<AudioModeListener>(mListeners)) {
            listener.onAudioMode(newMode);
            listener.onMute(muted);
        }
    }

    public void onSupportedAudioModeChange(int modeMask) {
        mSupportedModes = modeMask;
        for (AudioModeListener listener : new ArrayList<AudioModeListener>(mListeners)) {
            listener.onSupportedAudioMode(modeMask);
        }
    }

    public void updateBluetoothConnectionStatus(int connectionStatus) {
        for (AudioModeListener listener : new ArrayList<AudioModeListener>(mListeners)) {
            listener.updateBluetoothConnectionStatus(connectionStatus);
        }
    }

    public void addListener(AudioModeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(AudioModeListener listener) {
        mListeners.remove(listener);
    }

    public int getAudioMode() {
        return mAudioMode;
    }

    public boolean getMute() {
        return mMuted;
    }

    public int getSupportedModes() {
        return mSupportedModes;
    }
}
