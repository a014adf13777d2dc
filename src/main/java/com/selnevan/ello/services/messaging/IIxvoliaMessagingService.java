/*
 * Declares the messaging service contract on top of INgnBaseService. It covers loading
 * conversations from the native message store, keeping a conversation cache and broadcasting its
 * changes, and counting and marking unread messages. It also covers deleting single events or
 * whole thread and group histories, and recording Wi-Fi events and group SMS id mappings in
 * separate tables. Only signatures are given, so behaviour such as when load() returns false rests
 * with each implementation.
 */
package com.selnevan.ello.services.messaging;

import android.content.Context;

import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnUnreadEventInfo;
import com.selnevan.ello.ngn.services.INgnBaseService;
import com.selnevan.ello.ui.util.SendSMSMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IIxvoliaMessagingService extends INgnBaseService {
    public void loadRecentsConversationsDataFromNative();

    public void loadRecentsForDrafts();

    /**
     * A single thread is named by both a thread id and a sender number. Group threads have their
     * own method, markGroupMessagesAsRead, which takes the member numbers and a group id instead.
     */
    public void markMessagesAsRead(final int threadId,
            final String senderNumber, int messageEventType);
    
    public int getTotalUnreadMessageCount();
    
    public ArrayList<NgnUnreadEventInfo> getUnreadMessageInfo();
    
    public void markGroupMessagesAsRead(final ArrayList<NgnPhoneNumber> ngnPhoneNumbers,
            final int groupId);
    
    public void sendConversationCacheUpdateBroadcast(final boolean updateNeeded,final boolean sendConversationListUpdateBroadcast);
    
    public ArrayList<NgnConversations> getRecentsConversationsCache();
    
    public boolean load();
    
    public void lockUnlockEventFromNative(final int eventId, int eventTypeColumnId,boolean sendConversationListUpdateBroadcast);

    public NgnEventMms loadMmsInformationFromNativeDbForMsgId(final Context context, final int messageId);
    public String getAddressFromCanonicalAddressMap(int addressId);
    
    public boolean checkIfThreadExists(int threadId);
    
    public void insertWifiEventToSCDB(int eventId,int messageType,int msgDirection);
    
    public void updateWifiEventToSCDB(int eventId,int status);
    
    /**
     * The single and group detail loads share distinctCount; the group form takes the member
     * number list in place of a thread id and number.
     */
    public ArrayList<NgnConversationDetail> loadConversationDetail(final int threadId,final NgnPhoneNumber ngnPhoneNumber,
            final int distinctCount);
    
    //For group Conversations
    public ArrayList<NgnConversationDetail> loadGroupConversationDetail(final ArrayList<NgnPhoneNumber> ngnPhoneNumberList,
            final int distinctCount);
    
    public void insertBroadcastMessageAsFailedInNative(final String address,final int messageType);
    
    public String getAddressFromThreadIdAddressMap(int threadId);
    
    public void deleteEventFromNative(final int eventId,int eventType);
    
    public boolean eraseHistoryFromNative(final int threadId);
    
    public boolean eraseGroupHistoryFromNative(int groupId);
    
    /**
     * The map sends each phone number to a list of integers, so one number can stand for several
     * threads in the cache.
     */
    public void createConversationCache(
            final HashMap<NgnPhoneNumber, List<Integer>> mapDbThreads);
    
    public void scheduleConversationChange();
    
    /**
     * The map is keyed by integer, each key to a list of SendSMSMessage.MappedMessageId, and the
     * whole map is recorded against grpId.
     */
    public void insertGrpMsgInSmsMessageIdMappingTable(
            final HashMap<Integer, ArrayList<SendSMSMessage.MappedMessageId>> smsMappedMessageId,
            final int grpId);
    
    public void updateSMSStatusInMsgIdMapTable(final int absId, final int status);
    
    public boolean hasUnreadColumn();
    
    public boolean isWifiEvent(final int eventId);
}
