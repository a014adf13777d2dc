/*
 * An IntentService that runs draft-message commands on its background worker thread.
 * onHandleIntent reads a command code, a ResultReceiver and a DraftsMessageModel from the intent
 * extras and hands them to a new DraftsMessageHelper. The helper does the create, retrieve, delete
 * or recent-list work and replies through the receiver. The COMMAND_ constants are the codes
 * callers put under the "command" extra.
 */
package com.sellalor.wificall.message;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import com.selnevan.ello.activation.dto.KinLog;

public class BaseDraftHelperService extends IntentService {
    private static final String TAG = "SmartChat::BaseDraftHelperService";

    public static final int COMMAND_CREATE = 1;
    public static final int COMMAND_RETREIVE = 2;
    public static final int COMMAND_DELETE = 3;
    public static final int COMMAND_GET_RECENT = 4;

    public BaseDraftHelperService() {
        this("BaseDraftHelperService");
    }

    public BaseDraftHelperService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {

        KinLog.d(TAG,"BaseDraftHelperService onStartCommand called...");

        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        KinLog.d(TAG,"BaseDraftHelperService service started...");
        // Lowers the worker thread's priority so draft database work competes less with foreground
        // threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        Bundle arguments = intent.getExtras();
        // The bundle needs the app's class loader before getParcelable can rebuild
        // DraftsMessageModel and the NgnPhoneNumber objects inside it.
        arguments.setClassLoader(DraftsMessageModel.class.getClassLoader());
        // A missing command defaults to -1, which matches no case in handleCommand, so no work is
        // done.
        int command = arguments.getInt("command",-1);
        KinLog.d(TAG,"command: "+command);
        ResultReceiver receiver = arguments.getParcelable("receiver");
        DraftsMessageModel draftsMessageModel = arguments.getParcelable("draftsDataModel");

        DraftsMessageHelper draftsMessageHelper = new DraftsMessageHelper();
        draftsMessageHelper.handleCommand(command,receiver,draftsMessageModel);
        KinLog.d(TAG,"BaseDraftHelper service ended...");

    }


}
