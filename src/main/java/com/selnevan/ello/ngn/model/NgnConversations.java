/*
 * Carries what one conversation list row needs as mutable public fields: the contact's name parts
 * and picture, the latest snippet and timestamp, read and unread counters, thread and group ids,
 * and flags for favorite, isSmartChatUser and unnamed group.
 */
package com.selnevan.ello.ngn.model;

import android.graphics.Bitmap;

import com.selnevan.ello.ngn.utils.NgnObservableObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class NgnConversations extends NgnObservableObject {
	public int addressId;
	public String number;
	public String searchSnippet;
    public int rowColor;
	public String snippet;
	public long timestamp;
	public int isHeader;
	public String sortingKey;
	public int unreadCount;
	public int readStatus;
    public int id;
    public String firstName;
    public String middleName;
    public Bitmap contactPicture;
    public int contactId;
    public String displayName;
    public String prefix;
    public String lastName;
    public boolean isContactRead = false;
    public int eventId;
    public int eventType;
    public int userId;
    public int threadId;
    public int groupId;
    public boolean isFavorite;
    public boolean isSmartChatUser;
    /**
     * Keyed by NgnPhoneNumber, so lookups depend on that class's equals and hashCode, and each
     * number holds one event.
     */
    public HashMap<NgnPhoneNumber,NgnConversationEvent> conversationEventMap;
    /**
     * LinkedHashSet keeps members in the order they were added and drops duplicates.
     */
    public LinkedHashSet<NgnPhoneNumber> memberList;
    public boolean isUnNamedGroup;
    public int conversationDetailEventType;
    public int eventDirection;
    public int attachmentType;
    public HashSet<Integer> addressIdList;
    public String num1;
    public String num2;
    public String num3;
    public boolean isMultiContact;
    public String suffix;
}
