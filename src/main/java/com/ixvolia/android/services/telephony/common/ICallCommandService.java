package com.ixvolia.android.services.telephony.common;

import android.os.RemoteException;

/**
 * Commands the in-call UI sends to the telephony side (CallCommandService).
 */
public interface ICallCommandService {

    void answerCall(int callId);

    /**
     * With rejectWithMessage, a null message asks for a custom reply.
     */
    void rejectCall(Call call, boolean rejectWithMessage, String message);

    void disconnectCall(int callId);

    void separateCall(int callId);

    void hold(int callId, boolean hold);

    void merge();

    void addCall();

    void swap();

    void mute(boolean onOff);

    void speaker(boolean onOff);

    void playDtmfTone(char digit, boolean timedShortTone);

    void stopDtmfTone();

    /**
     * One of the AudioMode values.
     */
    void setAudioMode(int mode);

    void postDialCancel(int callId) throws RemoteException;

    void postDialWaitContinue(int callId) throws RemoteException;

    void setSystemBarNavigationEnabled(boolean enable);

    void handoutCall(int callId) throws RemoteException;

    boolean getMuteStateForCurrentCallSession() throws RemoteException;

    void updateUIMode(boolean isDefaultMode) throws RemoteException;
}
