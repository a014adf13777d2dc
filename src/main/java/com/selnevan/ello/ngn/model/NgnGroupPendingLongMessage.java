/*
 * Holds a group message body as bytes with its two content types, id, member set and timestamp.
 * Two instances are equal whenever their message ids match.
 */
package com.selnevan.ello.ngn.model;

import java.util.HashSet;

public class NgnGroupPendingLongMessage {
    HashSet<String> mMemList;
    String mMessageId;
    String mWContentType;
    
    byte[] mMessage;
    String mContentType;
    long mTimeStamp;
    
    public NgnGroupPendingLongMessage(byte[] message, String contentType, String wContentType, String messageId, HashSet<String> memList, long timeStamp) {
        mMessage = message;
        mMemList = memList;
        mMessageId = messageId;
        mWContentType = wContentType;
        mContentType = contentType;
        mTimeStamp = timeStamp;
    }
    
    public byte[] getmMessage() {
        return mMessage;
    }
    
    public String getmContentType() {
        return mContentType;
    }
    
    public String getmWContentType() {
        return mWContentType;
    }
    
    public String getmMessageId() {
        return mMessageId;
    }
    
    public HashSet<String> getmMemList() {
        return mMemList;
    }
    
    public long getmTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode rest on mMessageId alone, so mMessageId must be non-null and a
        // HashSet keeps one entry per id. The byte array and member set are returned by reference,
        // not copied.
        return o != null && ((NgnGroupPendingLongMessage)o).mMessageId.equals(mMessageId);
    }
    
    @Override
    public int hashCode() {
        return mMessageId.hashCode();
    }
}
