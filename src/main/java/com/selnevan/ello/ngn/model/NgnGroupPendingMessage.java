/*
 * Holds a text group message with its id, member set, two content types and timestamp. Equality
 * and hashing use only the message id.
 */
package com.selnevan.ello.ngn.model;

import java.util.HashSet;

public class NgnGroupPendingMessage {
    String mMessage;
    HashSet<String> mMemList;
    String mMessageId;
    String mWContentType;
    String mContentType;
    long mTimeStamp;
    
    public NgnGroupPendingMessage(String message, String messageId, HashSet<String> memList, String contentType, String wContentType, long timeStamp) {
        mMessage = message;
        mMemList = memList;
        mMessageId = messageId;
        mContentType = contentType;
        mWContentType = wContentType;
        mTimeStamp = timeStamp;
    }
    
    public String getmMessage() {
        return mMessage;
    }
    
    public String getmMessageId() {
        return mMessageId;
    }
    
    public HashSet<String> getmMemList() {
        return mMemList;
    }
    
    public String getmContentType() {
        return mContentType;
    }
    
    public String getmWContentType() {
        return mWContentType;
    }
    
    /**
     * Returns the same field as getmMessage. Likewise getMessageId and getMemList mirror
     * getmMessageId and getmMemList, so either name gives the same value.
     */
    public String getMessage() {
        return mMessage;
    }
    
    public String getMessageId() {
        return mMessageId;
    }
    
    public HashSet<String> getMemList() {
        return mMemList;
    }
    
    public long getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public boolean equals(Object o) {
        // A null mMessageId would throw in equals or hashCode, so it must be set. Two messages
        // with equal ids but different text or members collapse to one entry in a hash set.
        return o != null && ((NgnGroupPendingMessage)o).mMessageId.equals(mMessageId);
    }
    
    @Override
    public int hashCode() {
        return mMessageId.hashCode();
    }
}
