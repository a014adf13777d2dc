/*
 * Holds one Wi-Fi call's times, quality and hand-over figures without a connection type. The end
 * cause arrives as text and is turned into an enum.
 */
package com.selnevan.ello.analytics;

public class WiFiCallingEventModel {

    public enum EndCause {NORMAL, HANDOVER, FAILED, ABNORMAL};
    public long startTm;
    public long endTm;
    public int packetLossPercentage;
    public int avgJitter;
    public int handOverAttempts;
    public long id;
    public EndCause endCause;

    public WiFiCallingEventModel( long startTm, long endTm, int packetLossPercentage, int avgJitter, int handOverAttempts,
                               String endCause, long id){
        this.startTm = startTm;
        this.endTm = endTm;
        this.packetLossPercentage = packetLossPercentage;
        this.avgJitter = avgJitter;
        this.handOverAttempts = handOverAttempts;
        this.id = id;

        // endCause must be non-null and match an enum name exactly. Any other text, e.g. "Failed",
        // leaves the field null.
        if(endCause.equals("NORMAL")){
            this.endCause = EndCause.NORMAL;
        } else if(endCause.equals("HANDOVER")) {
            this.endCause = EndCause.HANDOVER;
        } else if (endCause.equals("FAILED")) {
            this.endCause = EndCause.FAILED;
        }else if(endCause.equals("ABNORMAL")) {
            this.endCause = EndCause.ABNORMAL;
        }

    }
}
