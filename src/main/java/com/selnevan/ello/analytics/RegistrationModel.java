/*
 * Holds one registration attempt's times, signal value, roaming flag and connection type. It turns
 * the text roaming flag and the text status into typed fields.
 */
package com.selnevan.ello.analytics;

import com.selnevan.ello.activation.dto.KinLog;

public class RegistrationModel {

    public enum Status {SUCCESS, FAILURE, RUNNING, CRASH}
    public long startTm;
    public long endTm;
    public int macroStrength;
    public String connectionType;
    public Boolean isRoaming;
    public Status regStatus;
    public long id;

    private static final String TAG = "SmartChat:RegistrationModel";

    public RegistrationModel (long startTm, long endTm, int macroStrength, String isRoaming, String regStatus, String connectionType, long id){
        this.startTm = startTm;
        this.endTm = endTm;
        this.macroStrength = macroStrength;
        // Boolean.valueOf gives true only for "true" in any case; anything else, null included,
        // gives false.
        this.isRoaming = Boolean.valueOf(isRoaming);
        this.id = id;
        this.connectionType = connectionType;

        // regStatus must be non-null. A recognized status is logged twice and an unknown one once,
        // and an unknown status leaves the field null.
        KinLog.i(TAG,"Status: " + regStatus );
        if(regStatus.equals("SUCCESS")){
            KinLog.i(TAG,"Status: " + regStatus );
            this.regStatus = Status.SUCCESS;
        } else if(regStatus.equals("FAILURE")){
            KinLog.i(TAG,"Status: " + regStatus );
            this.regStatus = Status.FAILURE;
        } else if (regStatus.equals("RUNNING")){
            KinLog.i(TAG,"Status: " + regStatus );
            this.regStatus = Status.RUNNING;
        } else if (regStatus.equals("CRASH")){
            KinLog.i(TAG,"Status: " + regStatus );
            this.regStatus = Status.CRASH;
        }

    }
}
