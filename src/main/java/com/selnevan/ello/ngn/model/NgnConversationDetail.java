/*
 * Serializable record of one conversation event, carrying message, attachment, MMS and
 * call-duration fields that callers fill directly. Two records count as the same event when
 * eventId and conversationDetailEventType match, so hashed sets and maps drop duplicates of one
 * event whatever their other fields hold.
 */
package com.selnevan.ello.ngn.model;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;

public class NgnConversationDetail implements Serializable {
    
    private static final long serialVersionUID = 6697925725987117928L;
    public int eventId;
    public int conversationDetailEventType;
    public int pduId;
    public int nativeEventId;
    public int eventType;
    public int userId;
    public int conversationId;
    public int groupId;
    public long timestamp;
    public String dateBreaker;
    public int eventDirection;
    public int id;
    public String number;
    // Attachment
    public int size;
    public String attachmentName;
    public String attachmentType;
    public Uri attachmentUri;
    public String snippet;
    public String failedUri;
    public int status;
    public Bitmap contactPicture;
    public Uri partUri;
    // MMS
    public String mmsSubject;
    public String mmsText;
    public LinkedHashSet<NgnPhoneNumber> memberList;
    public String displayName;
    public long callDuration;
    public List<Uri> textContentUriList;
    public int locked;
    public long timestampNetwork;
    public int threadId;

    @Override
    public boolean equals(Object o) {

        // Null and non-instances fail the instanceof test and compare unequal; every other field,
        // such as timestamps and status, is ignored.
        if (!(o instanceof NgnConversationDetail)) {
            return false;
        }
        NgnConversationDetail mEventHistory=(NgnConversationDetail) o;
        if((this.eventId==mEventHistory.eventId) && (this.conversationDetailEventType==mEventHistory.conversationDetailEventType))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses exactly the two fields that equals compares, so equal records hash alike. eventId 5
        // with type 2 gives 157, and large ids simply wrap on overflow.
        return 31 * eventId + conversationDetailEventType;
    }


}
