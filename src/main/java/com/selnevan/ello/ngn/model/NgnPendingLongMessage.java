/*
 * Holds a message body as bytes with its two content types, id and timestamp in final fields.
 * Instances are equal when their message ids are equal.
 */
package com.selnevan.ello.ngn.model;

public class NgnPendingLongMessage {
    final byte[] mMessage;
    final String mContentType;
    final String mWContentType;
    final String mMessageId;
    final long mTimeStamp;

    public NgnPendingLongMessage(byte[] message, String contentType, String wContentType, String messageId, long timeStamp) {
        mMessage = message;
        mContentType = contentType;
        mWContentType = wContentType;
        mMessageId = messageId;
        mTimeStamp = timeStamp;
    }
    
    public byte[] getMessage() {
        return mMessage;
    }
    
    public String getContentType() {
        return mContentType;
    }
    
    public String getWContentType() {
        return mWContentType;
    }
    
    public String getMessageId() {
        return mMessageId;
    }
    
    public long getTimeStamp() {
        return mTimeStamp;
    }
    
    @Override
    public boolean equals(Object o) {
        // The final fields fix the references, yet getMessage hands out the array itself, so a
        // caller writing into it changes this object. mMessageId must be non-null for equals and
        // hashCode to work.
        return o != null && ((NgnPendingLongMessage)o).mMessageId.equals(mMessageId);
    }
    
    @Override
    public int hashCode() {
        return mMessageId.hashCode();
    }
}
