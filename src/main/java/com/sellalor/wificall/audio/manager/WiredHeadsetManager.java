package com.sellalor.wificall.audio.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selnevan.ello.activation.dto.KinLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks whether a wired headset is plugged in (ACTION_HEADSET_PLUG) and tells its listeners when
 * that changes.
 */
public class WiredHeadsetManager {
    private static final String TAG = "SmartChat:WiredHeadsetManager";

    protected interface WiredHeadsetListener {
        void onWiredHeadsetConnection(boolean pluggedIn);
    }

    private final Context mContext;
    private final List<WiredHeadsetListener> mListeners = new ArrayList<WiredHeadsetListener>();
    private final BroadcastReceiver mReceiver = new WiredHeadsetBroadcastReceiver();
    private boolean mIsPlugged = false;

    public WiredHeadsetManager(Context context) {
        mContext = context;
        // The plug broadcast is sticky: the last one tells the state right away.
        Intent sticky = context.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (sticky != null) {
            mIsPlugged = sticky.getIntExtra("state", 0) == 1;
        }
        KinLog.d(TAG, "WiredHeadsetManager isPlugged: " + mIsPlugged);
    }

    protected void addWiredHeadsetListener(WiredHeadsetListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    protected void removeWiredHeadsetListener(WiredHeadsetListener listener) {
        mListeners.remove(listener);
    }

    protected boolean isHeadsetPlugged() {
        return mIsPlugged;
    }

    protected void unregisterReciever() {
        mContext.unregisterReceiver(mReceiver);
    }

    private void onHeadsetPluggedInChanged(boolean isPlugged) {
        if (mIsPlugged == isPlugged) {
            return;
        }
        KinLog.d(TAG, "onHeadsetPluggedInChanged isPlugged: " + isPlugged);
        mIsPlugged = isPlugged;
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onWiredHeadsetConnection(isPlugged);
        }
    }

    private class WiredHeadsetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                onHeadsetPluggedInChanged(intent.getIntExtra("state", 0) == 1);
            }
        }
    }
}
