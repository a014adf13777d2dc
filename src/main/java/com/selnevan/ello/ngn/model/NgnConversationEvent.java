/*
 * Holds one conversation event as public fields and gives events a sort order. compareTo puts
 * later timestamps first and, when two events from different threads share a timestamp, falls back
 * to the thread id. clone makes a field-by-field copy.
 */
package com.selnevan.ello.ngn.model;

import com.selnevan.ello.activation.dto.KinLog;

import java.util.LinkedHashSet;

public class NgnConversationEvent implements Cloneable, Comparable<NgnConversationEvent> {
    private final static String TAG = "SmartChat:NgnConversationEvent";

    public LinkedHashSet<NgnPhoneNumber> memberList;
    public String number;
    public int conversationDetailType;

    public int eventType;
    public int threadId;
    public long timestamp;
	public String snippet;
	public int unreadCount;
	public int readStatus;
	public int locked;
	public int eventDirection;
	public int groupId;
	public String messageId;

    public int attachmentType;

    @Override
    public NgnConversationEvent clone (){
        NgnConversationEvent ngnConversationEvent = null;
        try {
            ngnConversationEvent = (NgnConversationEvent) super.clone();
        } catch (CloneNotSupportedException e) {
            KinLog.e(TAG, " clone() : CloneNotSupportedException " + e);
            e.printStackTrace();
        }
        return ngnConversationEvent;
    }

    // Events of different threads never compare equal; within a thread, newer events come first.
    @Override
    public int compareTo(NgnConversationEvent otherNgnConversationEvent){

        int ret = 0;
        if(otherNgnConversationEvent.threadId != this.threadId){
            KinLog.d(TAG,"This thread id = "+this.threadId+" the other thread id = "+otherNgnConversationEvent.threadId +" returning from compareTo "+ret);
            // Newer first across threads too; the thread id only breaks a tie in time.
            ret = (Long.valueOf(otherNgnConversationEvent.timestamp).compareTo(Long.valueOf(this.timestamp)));
            if(ret == 0) {
                ret = Integer.compare(otherNgnConversationEvent.threadId, this.threadId);
            }
        }

        // This branch runs only for equal thread ids, because the branch above always gives a
        // non-zero result for different ones. With this.timestamp 100 and the other 200, Long 200
        // compareTo 100 gives 1, so this event sorts after the newer one.
        if(ret == 0) {
            ret = (Long.valueOf(otherNgnConversationEvent.timestamp).compareTo(Long.valueOf(this.timestamp)));
            KinLog.d(TAG, "This timestamp = " + this.timestamp + " the other timestamp = " + otherNgnConversationEvent.timestamp + " returning from compareTo " + ret);
        }

        return ret;
    }
}
