package com.sellalor.wificall.incallui;

import android.content.Context;

import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallCommandClient;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.activation.dto.KinLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge from the call modeler to the in-call UI: passes the modeler's call and audio events to
 * CallList and AudioModeProvider, and the command service to CallCommandClient. The UI gets
 * copies, so its calls change only when the modeler reports them.
 */
public class CallHandlerServiceProxy implements CallModeler.Listener {

    private static final String TAG = "SmartChat:CallHandlerServiceProxy";

    private final CallModeler mCallModeler;

    public CallHandlerServiceProxy(Context context, CallModeler callModeler,
                                   CallCommandService callCommandService) {
        KinLog.i(TAG, "CallHandlerServiceProxy");
        mCallModeler = callModeler;
        CallCommandClient.getInstance().setService(callCommandService);
        InCallPresenter.getInstance().setUp(context, CallList.getInstance());
        mCallModeler.addListener(this);
    }

    @Override
    public void onUpdate(List<Call> callList) {
        KinLog.i(TAG, "onUpdate : " + callList.size());
        final ArrayList<Call> copies = new ArrayList<Call>(callList.size());
        for (Call call : callList) {
            copies.add(new Call(call));
        }
        CallList.getInstance().onUpdate(copies);
    }

    @Override
    public void onIncoming(Call call) {
        KinLog.i(TAG, "onIncoming : " + call.getCallId());
        CallList.getInstance().onIncoming(new Call(call));
    }

    @Override
    public void onDisconnect(Call call) {
        KinLog.i(TAG, "onDisconnect : " + call.getCallId());
        RejectWithTextMessageManager.onCallDisconnected(call.getNumber());
        CallList.getInstance().onDisconnect(new Call(call));
    }

    @Override
    public void onAudioModeChange(int audioMode, boolean muted) {
        AudioModeProvider.getInstance().onAudioModeChange(audioMode, muted);
    }

    @Override
    public void onSupportedAudioModeChange(int modeMask) {
        AudioModeProvider.getInstance().onSupportedAudioModeChange(modeMask);
    }

    @Override
    public void updateBluetoothConnectionStatus(int connectionStatus) {
        AudioModeProvider.getInstance().updateBluetoothConnectionStatus(connectionStatus);
    }
}
