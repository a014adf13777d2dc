package com.selnevan.ello.ngn.services.impl;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.dto.DtoUtils;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventTypes;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;
import com.selnevan.ello.ngn.sip.NgnSipSession;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.sip.NgnSubscriptionSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.ngn.utils.NgnUriUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.MsrpSession;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;

public class NgnSipService implements INgnSipService, tinyWRAPConstants {

  public static NgnSipStack mSipStack;
  public static boolean isAppRegistered = false;
  public static String routeHeader = null;
  public static String Conference_URI = "";
  public static int conferenceParticipantCount = 0;
  public static int MAX_CONF_PARTICIPANTS = 2;
  private static ICarrierRules mIcrInstance = null;

  public static class MySipCallback extends SipCallback {
    private final NgnSipService mSipService;
    private static boolean isConference = false;

    public MySipCallback(NgnSipService sipService) {
      super();
      this.mSipService = sipService;
    }

    @Override
    public int OnInviteEvent(InviteEvent e) {
      if (mSipStack != null && mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
        KinLog.e("SmartChat:NgnSipService",
            "Ignoring inbound invite events when stack is not started");
        return 0;
      }

      SipMessage message;
      final tsip_invite_event_type_t type = e.getType();
      final short code = e.getCode();
      final String phrase = e.getPhrase();
      InviteSession session = e.getSession();
      final int gError = e.getErrorVal();
      String msrppacket = null;

      switch (type) {
        case tsip_i_newcall: {
          KinLog.d("SmartChat:NgnSipService", "tsip_i_newcall ");
          if (session != null) {
            KinLog.e("SmartChat:NgnSipService", "Invalid incoming session");
            session.hangup();
            return -1;
          }

          message = e.getSipMessage();
          if (message == null) {
            KinLog.e("SmartChat:NgnSipService", "Invalid message");
            return -1;
          }

          KinLog.d("SmartChat:NgnSipService", "getSessionType :called ");
          int sType = NgnSipService.getSessionType(e);
          boolean isMoQosReserved = true;
          int callCategory = -1;

          final twrap_media_type_t sessionType = e.getMediaType();
          if (phrase.contains("0")) {
            // A phrase containing 0 means QoS is not reserved at the MO side
            isMoQosReserved = false;
            KinLog.i("SmartChat:NgnSipService", "Mo Side  QOS is not reserved");
          }

          NgnAVSession avSession = null;
          switch (sessionType) {
            case twrap_media_audio:
            case twrap_media_video:
            case twrap_media_audiovideo:
            case twrap_media_t38video:
            case twrap_media_ussduri:
            case twrap_media_sms:
            case twrap_media_fthttp: {

              session = e.takeCallSessionOwnership();
              if (session == null) {
                KinLog.e("SmartChat:NgnSipService", "Failed to take audio/video session ownership");
                return -1;
              }
              boolean isMusicPlaying = false;
              final String caller = NgnSipService.getCallerId(message, false, true);

              final String caller1 = (caller != null) ? caller : "Private Number";
              KinLog.i("SmartChat:NgnSipService", "caller : " + caller1);

              /*
               * If the Feature-Caps header is present, it carries the STN number
               * between '<' and '>'.
               * */
              String stnNumUri = message.getSipHeaderValue("Feature-Caps");
              String stnNum = null;
              if (!NgnStringUtils.isNullOrEmpty(stnNumUri)) {
                KinLog.i("SmartChat:NgnSipService", "stnNumUri = " + stnNumUri);
                final int startIndex = stnNumUri.indexOf('<') + 1;
                final int endIndex = stnNumUri.indexOf('>');
                if (endIndex > 1) {
                  stnNum = NgnUriUtils.getValidPhoneNumber(stnNumUri.substring(startIndex, endIndex));
                }

                KinLog.i("SmartChat:NgnSipService", "On receiving INVITE stnNumber: " + stnNum);
              } else {
                KinLog.i("SmartChat:NgnSipService", "Feature-Caps header not received");
              }

              if (sType == 2) {
                if (!FeaturesUtil.isElloCallingFeatureEnabled(NgnApplication.getContext())
                    || !isAppRegistered) {
                  KinLog.e("SmartChat:NgnSipService",
                      "ello call service is not available return from here");
                  ActionConfig config = new ActionConfig();
                  config.setResponseLine((short) 503, "Service Unavailable");
                  session.hangup(config);
                  config.delete();
                  session.delete();
                  return -1;
                }
                callCategory = 1;
                KinLog.e("SmartChat:NgnSipService", "setCallCategory Ello");
              } else if ((sType == 1) || (sType == 6)) {
                String selfNum = NgnMsrpUtil.getNumberFromUri(Engine.getInstance().getConfigurationService().getString(
                    "IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", ""));
                String ReqUri = message.getRequestUri();
                KinLog.i("SmartChat:NgnSipService", "reqUri = " + ReqUri);
                String num = null;
                if (ReqUri != null) {
                  num = NgnMsrpUtil.getNumberFromUri(ReqUri);
                  KinLog.i("SmartChat:NgnSipService", "Num from ReqUri:" + num);
                }

                String homeNumUri = Engine.getInstance().getConfigurationService().getString
                    ("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);
                String homeNum = null;
                if (homeNumUri != null) {
                  homeNum = NgnMsrpUtil.getNumberFromUri(homeNumUri);
                }
                if ((num != null) && (homeNum != null) && num.equals(homeNum)) {
                  if (!FeaturesUtil.isHomeLineCallingFeatureEnabled(NgnApplication.getContext())) {
                    KinLog.e("SmartChat:NgnSipService",
                        "home line service is not available return from here");
                    ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 503, "Service Unavailable");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                    return -1;
                  }
                  //if caller is same as sim selfUri hang up
                  if ((caller1 != null) && caller1.contains(selfNum)) {
                    ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 486, "User Busy");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                    return -1;
                  }
                  callCategory = 3;
                  e.incrCallCount();
                  KinLog.i("SmartChat:NgnSipService", "setCallCategory as HOMELINE");
                } else {
                  if (!FeaturesUtil.isWiFiCallingFeatureEnabled(NgnApplication.getContext())
                      || !isAppRegistered
                      || !RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell) {
                    KinLog.e("SmartChat:NgnSipService",
                        "wi-fi calling service is not avilable return from here");
                    ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 503, "Service Unavailable");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                    return -1;
                  }
                  KinLog.d("SmartChat:NgnSipService", "WifI Call selfNum: " + selfNum
                      + " num: " + num);
                  if ((num == null) || (selfNum == null) || (!num.equals(selfNum))) {
                    KinLog.e("SmartChat:NgnSipService", "wificall is NOT to SELFURI");
                    ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 503, "Service Unavailable");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                    return -1;
                  }
                  callCategory = 2;
                  e.incrCallCount();

                  KinLog.i("SmartChat:NgnSipService", "setCallCategory WiFi");
                }
              } else {
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 400, "Bad Request");
                session.hangup(config);
                config.delete();
                session.delete();
                return -1;
              }

              if (session != null) {
                final long sessionId = session.getId();
                boolean isPreconidtion = NgnEngine.getInstance().getConfigurationService().getBoolean(
                    "NETWORK_USE_PRECONDITION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                KinLog.i("SmartChat:NgnSipService",
                    "DP_DEBUG Precondition : " + isPreconidtion);

                if (isPreconidtion) {
                  if (!isMoQosReserved) {
                    int qosUpdateTimer = NgnEngine.getInstance().getConfigurationService()
                        .getInt("NETWORK_QOS_UPDATE_TIMEOUT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 15);

                    if (qosUpdateTimer > 0) {
                      KinLog.d("SmartChat:NgnSipService",
                          "QOS is not reserved at MO side,UPDATE should recive within confured timer, so Starting timer for seconds " + qosUpdateTimer);
                      setQosUpdateTimeOutTimer(qosUpdateTimer * 1000);

                      avSession = NgnAVSession.getSession(sessionId);
                      if (avSession != null) {
                        avSession.setState(NgnInviteSession.InviteState.PRECONDITION);
                      }
                    }
                    KinLog.d("SmartChat:NgnSipService",
                        "This Invite recvd only to start qos update timer , so returning from here, no need to give it to UI");
                    return 0;
                  } else {
                    KinLog.d("SmartChat:NgnSipService", "QOS is reserved at MO side");
                  }
                }
              }

              //Pullback call failure when cellular call exists & Pullback Disabled
              boolean isCellCall = NgnNetworkService.isCellularCallExists(NgnApplication.getContext());
              if (isCellCall && !RegistrationRulesUtil.isPullbackEnabled()) {
                KinLog.i("SmartChat:NgnSipService",
                    "Cellular call is active and pullback is disabled");
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 480, "Temporarily Unavailable");
                session.hangup(config);
                config.delete();
                session.delete();
                return -1;
              }

              //There can not be a case where category gets remain unset (i.e. -1)
              //so taking care of this is just added as a part of paranoia
              if (callCategory == -1) {
                KinLog.e("SmartChat:NgnSipService",
                    "call Category not set return from here");
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 400, "Bad request");
                session.hangup(config);
                config.delete();
                session.delete();
                return -1;
              }


              if (NgnAVSession.getSize() == 2) {
                //Two Call In Progress reject with error response
                KinLog.e("SmartChat:NgnSipService",
                    "Call Session size is 2 decrement call count");
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 486, "User Busy");
                session.hangup(config);
                config.delete();
                session.delete();
                String msisdn;
                if (caller1.equalsIgnoreCase("Private Number")) {
                  msisdn = caller1;
                } else {
                  msisdn = NgnMsrpUtil.getNumberFromUri(caller1);
                }

                NativeService.insertVoiceChatEvent(0L,
                    1, msisdn, true, callCategory);
                return -1;
              } else {
                KinLog.i("SmartChat:NgnSipService",
                    "NgnAVSession.getSize() : " + NgnAVSession.getSize());

                if (NgnAVSession.getSize() == 1) {
                  avSession = NgnAVSession.getPreviousSession();
                  final NgnInviteSession.InviteState sessionState = avSession.getState();
                  KinLog.i("SmartChat:NgnSipService",
                      "Existing session call Category is " + avSession.getCallCategory()
                          + " State: " + sessionState);
                  isMusicPlaying = avSession.wasMusicPlaying;
                  if ((avSession.getCallCategory() != callCategory) ||
                      (sessionState == NgnInviteSession.InviteState.INCOMING) ||
                      (sessionState == NgnInviteSession.InviteState.INPROGRESS) ||
                      (sessionState == NgnInviteSession.InviteState.RINGING) ||
                      (callCategory == 1) || avSession.isUSSD) {
                    KinLog.i("SmartChat:NgnSipService",
                        "Call State not matched or USSD session is running send error response");
                    ActionConfig config = new ActionConfig();
                    config.setResponseLine((short) 486, "User Busy");
                    session.hangup(config);
                    config.delete();
                    session.delete();
                    if (!avSession.isUSSD) {
                      String msisdn;
                      if (caller1.equalsIgnoreCase("Private Number")) {
                        msisdn = caller1;
                      } else {
                        msisdn = NgnMsrpUtil.getNumberFromUri(caller1);
                      }

                      NativeService.insertVoiceChatEvent(0L,
                          1, msisdn, true, callCategory);
                    }
                    return -1;
                  }
                }

                String fromTag = message.getSipTagValue("from");
                String toTag = message.getSipTagValue("to");
                String callId = message.getSipHeaderValue("call-id");
                String Contact = message.getContactHeader();
                String contentType = message.getSipHeaderValue("Content-Type");


                KinLog.d("SmartChat:NgnSipService",
                    "Incoming INIVIE:From tag is " + fromTag + " to-Tag: " + toTag);
                KinLog.d("SmartChat:NgnSipService",
                    "Incoming INIVIE:callId header is " + callId);
                KinLog.d("SmartChat:NgnSipService",
                    "On receive call Content-Type: " + contentType);

                if (Contact != null) {
                  KinLog.d("SmartChat:NgnSipService", "Incoming Invite:Contact header is " + Contact);

                  if (Contact.contains("isfocus")) {
                    KinLog.d("SmartChat:NgnSipService", "Incoming Invite:Auto Accept Conference call");
                    session.accept();
                    return 0;
                  }
                }

                // Create new session
                avSession = NgnAVSession.takeIncomingSession(mSipService.getSipStack(),
                    (CallSession) session, sessionType, message, callCategory, caller1);
                avSession.setCallCategory(callCategory);
                avSession.setCallerId(caller1);
                avSession.wasMusicPlaying = isMusicPlaying;
                avSession.callId = callId;
                avSession.fromTag = fromTag;
                avSession.toTag = toTag;
                KinLog.d("SmartChat:NgnSipService",
                    " avSession.wasMusicPlaying " + avSession.wasMusicPlaying + " isMusicPlaying ");

                /*
                 * Add stnNumber that has been received in the Feature-Caps header of INVITE
                 * and map it with NgnAVSession_ID to use it later if required.
                 * */
                NgnAVSession.sSessionSTN.put(avSession.getId(), stnNum);

                /*
                 * Handle Call Waiting Scenario.
                 */
                if ((NgnAVSession.getSize() == 2) ||
                    ((contentType != null) && contentType.contains("multipart"))) {
                  KinLog.e("SmartChat:NgnSipService", "receive second call");
                  avSession.setState(NgnInviteSession.InviteState.CALLWAITING);

                  // broadcast "call waiting" event
                  mSipService.broadcastInviteEvent(new NgnInviteEventArgs(avSession.getId(),
                      NgnInviteEventTypes.CALLWAITING, avSession.getMediaType(), phrase), callCategory);

                  // Start Call Waiting timer if new call is session is "Call Waiting"
                  startCWTimer();
                } else {
                  // broadcast "incoming" event
                  mSipService.broadcastInviteEvent(new NgnInviteEventArgs(avSession.getId(),
                      NgnInviteEventTypes.INCOMING, avSession.getMediaType(), phrase), callCategory);
                }

              }

              return 0;
            }
            case twrap_media_msrp: {
              NgnMsrpSession msrpSession;
              boolean isGroupChat = false;
              LinkedHashSet<NgnPhoneNumber> phoneNumbers = null;
              KinLog.i("SmartChat:NgnSipService", "twrap_media_msrp");
              session = e.takeMsrpSessionOwnership();
              if (session == null) {
                KinLog.e("SmartChat:NgnSipService", "Failed to take MSRP session ownership");
                return -1;
              }
              /*
               *  If CHAT feature is not supported then return reject with default Error
               *  code as 503.
               */
              if (!FeaturesUtil.isChatFeatureEnabled(NgnApplication.getContext())) {
                KinLog.w("SmartChat:NgnSipService",
                    "CHAT feature not supported return from here");
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 503, "Service Unavailable");
                session.hangup(config);
                config.delete();
                session.delete();
                return -1;
              }

              String toNum = message.getSipHeaderValue("to");
              String num = NgnMsrpUtil.getNumberFromUri(toNum);
              KinLog.e("SmartChat:NgnSipService", "To Uri num:" + num);

              String selfNumUri = Engine.getInstance().getConfigurationService().getString(
                  "IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
              String selfNum = NgnMsrpUtil.getNumberFromUri(selfNumUri);
              KinLog.e("SmartChat:NgnSipService", "Self Uri num:" + selfNum);

              if ((num != null) && (selfNum != null) && (!num.equals(selfNum))) {
                KinLog.e("SmartChat:NgnSipService", "msrp chat is NOT to SELFURI");
                ActionConfig config = new ActionConfig();
                config.setResponseLine((short) 503, "Service Unavailable");
                session.hangup(config);
                config.delete();
                session.delete();
                return -1;
              }

              byte[] bytes = message.getSipContent();
              String filterByteString = null;
              if ((bytes == null) || (bytes.length == 0)) {
                KinLog.e("SmartChat:NgnSipService", "Invalid MESSAGE");
              }

              //Replace '\0' to '\n'
              byte[] filterByte = new byte[bytes.length];
              int k = 0;
              for (int index = 0; index < bytes.length; index++) {
                if (bytes[index] == '\0') {
                  filterByte[k++] = '\n';
                } else {
                  filterByte[k++] = bytes[index];
                }
              }

              ByteArrayOutputStream resList = new ByteArrayOutputStream();
              resList.write(filterByte, 0, filterByte.length);
              String resourceXML = resList.toString();
              KinLog.d("SmartChat:NgnSipService", "Received templist List XML : " + resourceXML);

              if (resourceXML.contains("Content-Type: application/resource-lists+xml")) {
                isGroupChat = true;
                KinLog.i("SmartChat:NgnSipService", "GroupChat is true");
                KinLog.d("SmartChat:NgnSipService", "Received recipient List XML : " + resourceXML);

                if (FeaturesUtil.isChatFeatureEnabled(NgnApplication.getContext())
                    && FeaturesUtil.isGroupChatFeatureEnabled(NgnApplication.getContext())) {
                  int foundEntry = 0;
                  phoneNumbers = new LinkedHashSet<NgnPhoneNumber>();
                  String refValue = message.getSipHeaderValue("referred-by");
                  if (refValue == null) {
                    refValue = message.getSipHeaderValue("From");
                    String config_fact = NgnEngine.getInstance().getConfigurationService()
                        .getString("RCS_CONF_FACT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            "sip:Conference-Factory@conference.example");
                    if (refValue.equalsIgnoreCase(config_fact)) {
                      KinLog.i("SmartChat:NgnSipService",
                          "Referred by is not there and from URI is same as conference URI");
                      ActionConfig config = new ActionConfig();
                      config.setResponseLine((short) 488, "Not Acceptable");
                      session.hangup(config);
                      config.delete();
                      session.delete();

                      return 0;
                    }
                  } else {
                    refValue = refValue.substring(1, refValue.length() - 1);
                    KinLog.i("SmartChat:NgnSipService", "Referred value after mod: " + refValue);
                  }

                  do {
                    foundEntry = resourceXML.indexOf("entry", foundEntry);
                    if (foundEntry == -1) {
                      String e4FormatselfNumber = DtoUtils.ConvertNumberToE164(NgnMsrpUtil.getSelfNumber());
                      e4FormatselfNumber = e4FormatselfNumber.replace("-", "");
                      KinLog.d("SmartChat:NgnSipService", "e4FormatselfNumber : " + e4FormatselfNumber);
                      refValue = NgnMsrpUtil.getNumberFromUri(refValue);
                      KinLog.i("SmartChat:NgnSipService", "Referred value: " + refValue);
                      String e4FormatreferedBy = DtoUtils.ConvertNumberToE164(refValue);
                      e4FormatreferedBy = e4FormatreferedBy.replace("-", "");
                      KinLog.d("SmartChat:NgnSipService", "e4FormatreferedBy : " + e4FormatreferedBy);

                      NgnPhoneNumber nph = new NgnPhoneNumber(e4FormatreferedBy);
                      if (!phoneNumbers.contains(nph)) {
                        phoneNumbers.add(nph);
                      } else {
                        KinLog.i("SmartChat:NgnSipService",
                            "Referred value is already member of list");
                      }
                      phoneNumbers.remove(new NgnPhoneNumber(e4FormatselfNumber));
                      break;
                    }

                    int foundClosingAngledBracket = resourceXML.indexOf(">", foundEntry);
                    String sub = resourceXML.substring(foundEntry, foundClosingAngledBracket);
                    KinLog.d("SmartChat:NgnSipService", "URI : " + sub.substring(sub.indexOf("<") + 1));
                    num = sub.substring(sub.indexOf("<") + 1);
                    String number = NgnMsrpUtil.getNumberFromUri(num);
                    phoneNumbers.add(new NgnPhoneNumber(number));
                    foundEntry = foundClosingAngledBracket;
                  } while (true);
                } else {
                  KinLog.w("SmartChat:NgnSipService",
                      "GROUP CHAT feature not supported return from here");
                  ActionConfig config = new ActionConfig();
                  config.setResponseLine((short) 503, "Service Unavailable");
                  session.hangup(config);
                  config.delete();
                  session.delete();
                  return -1;
                }
              } else {
                KinLog.i("SmartChat:NgnSipService", "Received recipient List XML is NULL");
                KinLog.i("SmartChat:NgnSipService", "isGroupChat is FALSE");
                filterByteString = resList.toString();
                msrppacket = NgnMsrpUtil.getSipInviteMessage("" + filterByteString);
                KinLog.i("SmartChat:NgnSipService", "First SIP message: " + msrppacket);
              }
              if (isGroupChat) {
                msrpSession = NgnMsrpSession.takeIncomingSession(mSipService.getSipStack(),
                    (MsrpSession) session, message, phoneNumbers);
              } else {
                msrpSession = NgnMsrpSession.takeIncomingSession(mSipService.getSipStack(),
                    (MsrpSession) session, message, null);
              }

              if (msrpSession == null) {
                if (msrppacket != null) {
                  KinLog.d("SmartChat:NgnSipService", "deferreed Msg : " + msrppacket);
                  String fromUri = message.getSipHeaderValue("From");
                  mSipService.displayFirstMsrpMessage(fromUri, null, 0, msrppacket);
                }
                ActionConfig config = new ActionConfig();
                if (message.getSdpMessage() == null) {
                  config.setResponseLine((short) 503, "Service Unavailable");
                  session.hangup(config);
                } else {
                  config.setResponseLine((short) 486, "Busy Here");
                  session.hangup(config);
                }
                config.delete();
                session.delete();
                return 0;
              }

              if ((msrpSession != null) && (msrpSession.getMediaType() == NgnMediaType.Chat)) {
                KinLog.i("SmartChat:NgnSipService", "Calling accept");
                msrpSession.accept();
                KinLog.d("SmartChat:NgnSipService", " After Calling accept msrpState is : "
                    + msrpSession.msrpState);
                String fromUri = msrpSession.getToUri();
                mSipService.displayFirstMsrpMessage(fromUri, msrpSession, msrpSession.getGroupId(),
                    msrppacket);
              }
              // broadcast "incoming" event
              mSipService.broadcastInviteEvent(
                  new NgnInviteEventArgs(msrpSession.getId(),
                      NgnInviteEventTypes.INCOMING, msrpSession.getMediaType(), phrase));
            }
            break;
            default: {
              KinLog.e("SmartChat:NgnSipService", "Invalid media type");
              return 0;
            }
          }

          break;
        }

        case tsip_i_request: {
          SipMessage sipMessage = e.getSipMessage();
          NgnSipSession mySession;
          KinLog.d("SmartChat:NgnSipService", "Receivng gError : " + gError);
          KinLog.d("SmartChat:NgnSipService", "onInviteEvent : " + phrase);
          if (session != null) {
            long sessionID = session.getId();
            if (sessionID != 0L) {
              if ((phrase.compareToIgnoreCase("Incoming ACK") == 0)
                  || (phrase.compareToIgnoreCase("Failed to Start Media Session") == 0)) {
                mySession = NgnMsrpSession.getSession(session.getId());
                if ((mySession != null)
                    && (((NgnInviteSession) mySession).getMediaType() == NgnMediaType.Chat)) {
                  KinLog.d("SmartChat:NgnSipService", "calling method to display deferred messages");
                  if (gError == -1) {
                    KinLog.w("SmartChat:NgnSipService", "Calling Hangup");
                    ((NgnMsrpSession) mySession).hangUp();
                  }
                  if (NgnMsrpSession.isGroupSession(mySession.getId())) {
                    KinLog.d("SmartChat:NgnSipService", "receive ACK for group session");
                    routeHeader = sipMessage.getSipHeaderValue("Record-Route", 1L);
                    if (routeHeader == null) {
                      routeHeader = sipMessage.getSipHeaderValue("Record-Route");
                    }
                    NgnGroupInfo groupInfo = ProviderUtil.getGroupInfoFromDB(NgnApplication.getContext(),
                        mySession.getGroupId());
                    KinLog.d("SmartChat:NgnSipService", "ACK received conferenceId=  " + groupInfo.conferenceId);
                  }
                }
              }

              if (sipMessage != null) {
                mySession = NgnAVSession.getSession(sessionID);
                if (mySession != null) {
                  if (phrase.equalsIgnoreCase("Incoming ACK")
                      && (NgnAVSession.getSession(sessionID).getState() == NgnInviteSession.InviteState.INCALL)) {
                    KinLog.d("SmartChat:NgnSipService", "Broadcast Incoming ACK");
                    NgnAVSession avSession = NgnAVSession.getSession(sessionID);
                    mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionID,
                        NgnInviteEventTypes.CONNECTED_ACK, avSession.getMediaType(), phrase), (short) 200,
                        avSession.getRemotePartyUri(), avSession.getCallCategory());
                  }

                  String contentType;
                  if (sipMessage.getRequestType() == tsip_request_type_t.tsip_INFO) {
                    contentType = sipMessage.getSipHeaderValue("c");
                    KinLog.d("SmartChat:NgnSipService", "Content Type receive: " + contentType);
                    if (NgnStringUtils.equals(contentType, "doubango/device-info", true)) {
                      byte[] content = sipMessage.getSipContent();
                      if (content != null) {
                        String[] values = new String(content).split("\r\n");
                        for (String value : values) {
                          if (value != null) {
                            String[] kvp = value.split(":");
                            int length = kvp.length;
                          }
                        }
                        mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
                            NgnInviteEventTypes.REMOTE_DEVICE_INFO_CHANGED,
                            ((NgnInviteSession) mySession).getMediaType(), phrase));
                      }
                    } else if (NgnStringUtils.equals(contentType,
                        "application/vnd.radisys.msml-dialog-base+xml", true)) {
                      byte[] content = sipMessage.getSipContent();
                      String tempString = new String(content);
                      KinLog.d("SmartChat:NgnSipService", "OnInviteEvent SipContent : " + tempString);
                      NgnEngine.getInstance().getSoundService().startSIPInfoTone();
                    } else if (NgnStringUtils.equals(contentType, "application/vnd.3gpp.ussd+xml", true)) {
                      byte[] content = sipMessage.getSipContent();
                      String responseXml = new String(content);
                      KinLog.d("SmartChat:NgnSipService", "OnInviteEvent Info SipContent : " + responseXml);
                      mSipService.broadcastUssdResponse(responseXml,
                          NgnIntentUtils.UssdResponseType.Intermediate, (short) 0);
                    }
                  }

                  if (sipMessage.getRequestType() == tsip_request_type_t.tsip_NOTIFY) {
                    contentType = sipMessage.getSipHeaderValue("c");
                    KinLog.d("SmartChat:NgnSipService",
                        "Sip Notify Content Type receive on invite dialog: " + contentType);
                    byte[] content = sipMessage.getSipContent();
                    String tempString = new String(content);
                    if (NgnStringUtils.equals(contentType, "message/sipfrag", true)) {
                      KinLog.d("SmartChat:NgnSipService", "Tsip_Notify: xml Schema: " + tempString);
                      if (tempString.contains("100")) {
                        KinLog.d("SmartChat:NgnSipService", "Received 100 Trying");
                        break;
                      }
                      if (!tempString.contains("200") && !tempString.contains("503")) {
                        KinLog.d("SmartChat:NgnSipService", "Received non-2xx response end the call");
                        session.hangup();
                        if (conferenceParticipantCount == 1) {
                          KinLog.d("SmartChat:NgnSipService", "success response for one and failure for another");
                          conferenceParticipantCount = 0;
                          break;
                        }
                        conferenceParticipantCount++;
                        break;
                      }
                      conferenceParticipantCount++;
                      long call_Duration = ((NgnAVSession) mySession).getSessionTime();
                      KinLog.d("SmartChat:NgnSipService", "Received 200 OK for Sip refer count: "
                          + conferenceParticipantCount + " CallDuration: " + call_Duration);
                      synchronized (NgnAVSession.conference_Member) {
                        NgnAVSession.conference_Member.put(((NgnAVSession) mySession).getRemotePartyUri(),
                            call_Duration);
                        KinLog.d("SmartChat:NgnSipService",
                            "NgnAVSession.conference_Member.get(((NgnAVSession)mySession).getRemotePartyUri()): "
                                + String.valueOf(NgnAVSession.conference_Member.get(
                                    ((NgnAVSession) mySession).getRemotePartyUri()))
                                + "(NgnAVSession)mySession).getRemotePartyUri(): "
                                + ((NgnAVSession) mySession).getRemotePartyUri());
                      }
                      if (conferenceParticipantCount == MAX_CONF_PARTICIPANTS) {
                        KinLog.d("SmartChat:NgnSipService", "Notify received for both participant");
                        conferenceParticipantCount = 0;
                      }
                      break;
                    }

                    if (NgnStringUtils.equals(contentType, "application/conference-info+xml", true)) {
                      KinLog.d("SmartChat:NgnSipService", "Receive notify request for Conference");
                      ArrayList<String> uri_array = new ArrayList<String>();
                      ArrayList<String> status_array = new ArrayList<String>();
                      int foundEntry = 0;
                      KinLog.d("SmartChat:NgnSipService", "Tsip_Notify: xml Schema: " + tempString);
                      while (true) {
                        foundEntry = tempString.indexOf("user entity", foundEntry);
                        if (foundEntry == -1) {
                          // Log call events for participants that left the conference
                          for (int i1 = 0; i1 < status_array.size(); i1++) {
                            String temp = status_array.get(i1);
                            KinLog.d("SmartChat:NgnSipService", "temp_status: " + temp);
                            if (temp.equalsIgnoreCase("Terminated")
                                || temp.equalsIgnoreCase("Terminate")
                                || temp.equalsIgnoreCase("disconnected")) {
                              String temp_Uri = NgnMsrpUtil.getValidSipUri(uri_array.get(i1));
                              KinLog.d("SmartChat:NgnSipService", "temp_status URI: "
                                  + uri_array.get(i1) + " temp_URI: " + temp_Uri);
                              synchronized (NgnAVSession.conference_Member) {
                                Iterator<Map.Entry<String, Long>> entries =
                                    NgnAVSession.conference_Member.entrySet().iterator();
                                while (entries.hasNext()) {
                                  Map.Entry<String, Long> entry = entries.next();
                                  String uri = entry.getKey();
                                  long callTime = entry.getValue().longValue();
                                  KinLog.d("SmartChat:NgnSipService", "duration: " + callTime);
                                  if (uri.equalsIgnoreCase(temp_Uri)) {
                                    long duration = new Date().getTime() - callTime;
                                    NativeService.insertVoiceChatEvent(duration, 4, uri_array.get(i1), true, 2);
                                    NgnAVSession.conference_Member.remove(uri);
                                    break;
                                  }
                                }
                              }
                            }
                          }
                          if (isConference) {
                            KinLog.d("SmartChat:NgnSipService", "Seding REFER to conference participants");
                            NgnAVSession.sendRefer(sessionID);
                            isConference = false;
                          }
                          break;
                        }

                        int foundClosingAngledBracket = tempString.indexOf(">", foundEntry);
                        int end_user_entity = tempString.indexOf("user>", foundEntry);
                        String sub = (foundClosingAngledBracket != -1)
                            ? tempString.substring(foundEntry, foundClosingAngledBracket) : null;
                        int equalsIndex = (sub != null) ? sub.indexOf("=") : -1;
                        int stateIndex = (sub != null) ? sub.indexOf("state") : -1;
                        if ((sub == null) || (end_user_entity == -1) || (equalsIndex == -1)
                            || ((stateIndex - 2) < (equalsIndex + 2))) {
                          KinLog.e("SmartChat:NgnSipService", "Malformed conference-info user entry");
                          foundEntry = tempString.length();
                          continue;
                        }
                        String Uri = sub.substring(equalsIndex + 2, stateIndex - 2);
                        String status;
                        if ((tempString != null)
                            && tempString.substring(foundEntry, end_user_entity).contains("connected")
                            && !tempString.substring(foundEntry, end_user_entity).contains("disconnected")) {
                          status = "connected";
                        } else {
                          status = "disconnected";
                        }
                        uri_array.add(Uri);
                        status_array.add(status);
                        KinLog.d("SmartChat:NgnSipService", "URI ==>" + Uri);
                        KinLog.d("SmartChat:NgnSipService", "status ==>" + status);
                        foundEntry = end_user_entity + 5;
                      }
                    }
                  }
                }
              }
            }
          }
          break;
        }

        case tsip_ao_request: {
          long sessionId = (session != null) ? session.getId() : -1;
          SipMessage msg = e.getSipMessage();
          KinLog.d("SmartChat:NgnSipService", "Received tsip_ao_request reqType = "
              + msg.getRequestType());
          if (msg.getRequestType() == tsip_request_type_t.tsip_SUBSCRIBE) {
            if (code == 200) {
              KinLog.d("SmartChat:NgnSipService", "200 OK for subscribe is received");
              NgnAVSession.getSession(sessionId).setReferredState(NgnInviteSession.ReferredState.REFERRED);
            } else if ((code >= 300) && (code <= 699)) {
              KinLog.d("SmartChat:NgnSipService", "3XX-6XX response is received for subscribe");
              Thread referHandlerThread = new Thread(new MySipCallback.ReferFinalResponseHandler(sessionId));
              referHandlerThread.start();
            }
          } else {
            if (sessionId >= 0) {
              NgnSipSession mySession = NgnAVSession.getSession(sessionId);
              if (mySession == null) {
                mySession = NgnMsrpSession.getSession(sessionId);
              }

              if (mySession == null) {
                break;
              }

              String pEarlyMedia;
              KinLog.d("SmartChat:NgnSipService", "Code value: " + code);
              if (code == 180) {//Ringing
                pEarlyMedia = msg.getSipHeaderValue("P-Early-Media");

                if (pEarlyMedia != null) {
                  pEarlyMedia = pEarlyMedia.toLowerCase();
                }

                if (((pEarlyMedia == null) || ((pEarlyMedia != null) &&
                    !(pEarlyMedia.contains("sendonly") || pEarlyMedia.contains("sendrecv")))) &&
                    !NgnAVSession.getSession(sessionId).isRBTPlayed()) {
                  KinLog.d("SmartChat:NgnSipService", "P-Early-Media is not present , so start local ringbacktone");
                  mSipService.broadcastInviteEvent(new NgnInviteEventArgs(mySession.getId(),
                      NgnInviteEventTypes.RINGING, ((NgnInviteSession) mySession).getMediaType(), phrase), code);
                }
                KinLog.d("SmartChat:NgnSipService", "remove header on 180");
                ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.RINGING);
                session.removeHeader("P-Early-Media");
                session.removeHeader("Accept");
              } else if (code == 183) {
                pEarlyMedia = msg.getSipHeaderValue("P-Early-Media");

                if (pEarlyMedia != null) {
                  pEarlyMedia = pEarlyMedia.toLowerCase();
                }

                if ((pEarlyMedia != null) && (pEarlyMedia.contains("sendonly") || pEarlyMedia.contains("sendrecv"))) {
                  KinLog.d("SmartChat:NgnSipService", "P-Early-Media is present , so stop local ringbacktone if its ringing");
                  if (NgnAVSession.hasCallRingingOrEarlyMediaSession()) {
                    NgnEngine.getInstance().getSoundService().stopRingBackTone();
                  }
                } else {
                  NgnAVSession.getSession(sessionId).setRBTPlayed();
                }
                KinLog.d("SmartChat:NgnSipService", "remove header on 183");
                session.removeHeader("P-Early-Media");
                session.removeHeader("Accept");
              } else if ((code >= 300) && (code <= 699)) {
                KinLog.e("SmartChat:NgnSipService", "Received " + phrase);
                int connNetType = NgnNetworkService.getNetworkTypeConnect();

                if (mIcrInstance == null) {
                  mIcrInstance = AppLibIntf.getCarrierRulesInstance();
                }
                mIcrInstance.onCallFailed(AnalyticsUtil.CallFailed_2xx, connNetType);

                if (NgnMsrpSession.isGroupSession(mySession.getId())) {
                  handle404ResponseForInvite(mySession.getGroupId());
                } else {
                  NgnMsrpSession msrpSession = NgnMsrpSession.getSession(sessionId);
                  if (null != msrpSession) {
                    handleInviteError(mySession.getRemotePartyUri(), msrpSession);
                  }
                }

                String toUri = msg.getSipHeaderValue("To");
                KinLog.d("SmartChat:NgnSipService", "Receive error for Invite: " + toUri);
                clearCallOnConferenceFail(sessionId);
              } else if (code == 200) {
                KinLog.e("SmartChat:NgnSipService", "Recieved 200 OK for INVITE sessionId = " + mySession.getId() + "sessionId = " + sessionId);
                if (NgnMsrpSession.isGroupSession(mySession.getId())) {
                  int groupId = mySession.getGroupId();
                  KinLog.e("SmartChat:NgnSipService", "Recieved 200 OK for Group session INVITE");
                  String conferenceId = null;
                  if (msg != null) {
                    String Contact = msg.getSipHeaderValue("Contact");
                    KinLog.d("SmartChat:NgnSipService", "Contact header is " + Contact);
                    int end = Contact.lastIndexOf(">");
                    KinLog.d("SmartChat:NgnSipService", "Contact.lastIndexOf(>)=  " + end);
                    if (end > 0) {
                      conferenceId = Contact.substring(1, Contact.lastIndexOf(">"));
                    }
                    KinLog.d("SmartChat:NgnSipService", "conferenceId=  " + conferenceId);
                    if (conferenceId != null) {
                      updateConferenceIdForGroupChat(groupId, conferenceId);
                    }
                    KinLog.i("SmartChat:NgnSipService", "Route Header value received in Invite 200Ok: " + routeHeader);
                  } else {
                    KinLog.d("SmartChat:NgnSipService", "msg  is null ");
                  }
                } else {
                  if (NgnAVSession.hasSession(mySession.getId())) {
                    KinLog.i("SmartChat:NgnSipService", "Recieved 200 OK for AV INVITE sessionId = " + mySession.getId() + "sessionId = "
                        + sessionId);
                    NgnAVSession avSession = NgnAVSession.getSession(mySession.getId());
                    if (msg != null) {
                      String Contact = msg.getContactHeader();
                      KinLog.d("SmartChat:NgnSipService", "Contact header is " + Contact);
                      if (Contact.contains("isfocus") && NgnAVSession.isConferenceCallRunning()) {
                        String conferenceId = null;
                        int start = 0;
                        int end = 0;
                        String iR92_3Wc = Engine.getInstance().getConfigurationService().getString(
                            "IR92_3WC.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");
                        KinLog.d("SmartChat:NgnSipService", "iR923Wc= " + iR92_3Wc);

                        String Contact_hdr = msg.getSipHeaderValue("Contact");
                        KinLog.d("SmartChat:NgnSipService", "Contact header is " + Contact_hdr);
                        end = Contact_hdr.lastIndexOf(">");
                        KinLog.d("SmartChat:NgnSipService", "Contact_hdr.lastIndexOf(>)=  " + end);
                        if (end > 0) {
                          conferenceId = Contact_hdr.substring(1, Contact_hdr.lastIndexOf(">"));
                        }
                        KinLog.d("SmartChat:NgnSipService", "conferenceId=  " + conferenceId);

                        start = Contact.lastIndexOf("sip:");
                        end = Contact.indexOf(";");
                        KinLog.d("SmartChat:NgnSipService", "Contact.lastIndexOf(;)=  " + end);
                        if (start > 0 && end > 0) {
                          Conference_URI = Contact.substring(start, end);
                        }
                        KinLog.d("SmartChat:NgnSipService", "Conference_URI=  " + Conference_URI);

                        AVChat.conferenceCallConnected(session.getId());
                        avSession.addHeader("Accept", "application/conference-info+xml");

                        if (iR92_3Wc.equalsIgnoreCase("false")) {
                          KinLog.i("SmartChat:NgnSipService", "Sending Subscribe over INVITE Dialog");
                          avSession.addHeader("Event", "conference");
                          if (avSession.sendSubscribe()) {
                            KinLog.i("SmartChat:NgnSipService", "Sending Subscribe Successfull");
                            avSession.removeHeader("Event");
                            isConference = true;
                          } else {
                            KinLog.w("SmartChat:NgnSipService", "Sending Subscribe UnSuccessfull");
                          }
                        } else if (iR92_3Wc.equalsIgnoreCase("true")) {
                          NgnSubscriptionSession gCSubscribeSession = NgnSubscriptionSession.createOutgoingSession(mSipStack, conferenceId,
                              NgnSubscriptionSession.EventPackageType.Conference);
                          KinLog.i("SmartChat:NgnSipService", "Sending Subscribe over Separate Dialog");
                          if (gCSubscribeSession.subscribe()) {
                            KinLog.i("SmartChat:NgnSipService", "Sending Subscribe Successfull");
                            isConference = true;
                          } else {
                            KinLog.w("SmartChat:NgnSipService", "Sending Subscribe UnSuccessfull");
                          }
                        }
                      } else {

                        ((NgnAVSession) mySession).callId = msg.getSipHeaderValue("call-id");
                        ((NgnAVSession) mySession).fromTag = msg.getSipTagValue("from");
                        ((NgnAVSession) mySession).toTag = msg.getSipTagValue("to");

                        KinLog.d("SmartChat:NgnSipService", "From tag is " + ((NgnAVSession) mySession).fromTag + " toTag: "
                            + ((NgnAVSession) mySession).toTag);
                        KinLog.d("SmartChat:NgnSipService", "callId header is " + ((NgnAVSession) mySession).callId);

                        /*If the Feature-Caps header is present, it carries the STN number
                         * between '<' and '>'*/
                        String stnNumUri = msg.getSipHeaderValue("Feature-Caps");
                        String stnNum = null;
                        if (!NgnStringUtils.isNullOrEmpty(stnNumUri)) {
                          final int startIndex = stnNumUri.indexOf('<') + 1;
                          final int endIndex = stnNumUri.indexOf('>');
                          if (endIndex > 1) {
                            stnNum = NgnUriUtils.getValidPhoneNumber(stnNumUri.substring(startIndex, endIndex));

                            /*Map stnNumber with NgnAVSession_ID*/
                            avSession = NgnAVSession.getSession(sessionId);
                            NgnAVSession.sSessionSTN.put(avSession.getId(), stnNum);
                          }
                          KinLog.i("SmartChat:NgnSipService", "Stack ID : " + sessionId + " Java object ID: " + avSession.getId());
                        }

                        KinLog.i("SmartChat:NgnSipService", "On receiving INVITE 200 OK stnNumber: " + stnNum);
                      }
                    }
                  } else {
                    String toUri = NgnMsrpUtil.getNumberFromUri(mySession.getRemotePartyUri());
                    String messageId = NgnMsrpSession.sFirstMessageId.get(toUri);
                    KinLog.d("SmartChat:NgnSipService", "Recieved 200 OK , messageId: " + messageId
                        + " toUri: " + toUri);
                    NgnMsrpSession msrpSession = NgnMsrpSession.getSession(sessionId);
                    if (msrpSession != null) {
                      if (msrpSession.sendingMessagesList != null) {
                        KinLog.d("SmartChat:NgnSipService", "Recieved 200 OK , sending message list is not null");
                        synchronized (msrpSession.sendingMessagesList) {
                          msrpSession.sendingMessagesList.remove(messageId);
                        }
                      }

                      if (messageId != null) {
                        NgnMsrpSession.sFirstMessageId.remove(toUri);

                        INgnDatabaseService dbService = NgnEngine.getInstance().getDatabaseService();
                        dbService.updateChatMessageStatus(messageId, 1,
                            NgnMsrpSession.DEFAULT_MSG_RETRY_CNT);
                      }
                    }
                  }
                }
              } else if (code > 299) {
                NgnMsrpSession msrpSession = NgnMsrpSession.getSession(sessionId);
                if (!NgnMsrpSession.isGroupSession(mySession.getId()) && (null != msrpSession)) {
                  handleInviteError(mySession.getRemotePartyUri(), msrpSession);
                }

                String toUri = msg.getSipHeaderValue("To");
                KinLog.d("SmartChat:NgnSipService", "Receive error for Invite: " + toUri);
                clearCallOnConferenceFail(sessionId);
              }

              // broadcast "sip" event
              mSipService.broadcastInviteEvent(new NgnInviteEventArgs(mySession.getId(),
                  NgnInviteEventTypes.SIP_RESPONSE, ((NgnInviteSession) mySession).getMediaType(),
                  phrase), code);
            }
          }
          break;
        }

        case tsip_o_ect_accepted: {
          KinLog.d("SmartChat:NgnSipService", "Receive tsip_o_ect_accepted: ");
          long sessionId = (session != null) ? session.getId() : -1;

          KinLog.d("SmartChat:NgnSipService", "Seding REFER to conference participants");
          NgnAVSession.sendRefer(sessionId);
          break;
        }

        //Requester
        case tsip_o_ect_notify: {
          KinLog.d("SmartChat:NgnSipService", "Receive tsip_o_ect_notify: ");
          long sessionId = (session != null) ? session.getId() : -1;
          KinLog.d("SmartChat:NgnSipService", "Tsip_Notify: xml Schema phrase: " + phrase);
          if (phrase.contains("Trying")) {
            // The SIP status code is 100, so the participant is not counted as having accepted the call
            KinLog.d("SmartChat:NgnSipService", "Received 100 Trying");
          } else if (phrase.contains("OK")) {
            conferenceParticipantCount++;
            if (conferenceParticipantCount == MAX_CONF_PARTICIPANTS) {
              KinLog.d("SmartChat:NgnSipService", "Notify received for both participant");
              conferenceParticipantCount = 0;
            }
          } else {
            KinLog.d("SmartChat:NgnSipService", "Received non-2xx response end the call");
            session.hangup();
            if ((conferenceParticipantCount == 1)) {
              KinLog.d("SmartChat:NgnSipService", "success response for one and failure for another");
              conferenceParticipantCount = 0;
            } else {
              conferenceParticipantCount++;
            }
          }
          break;
        }

        case tsip_m_early_media: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }
          ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.EARLY_MEDIA);
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.EARLY_MEDIA, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        case tsip_m_updating: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.MEDIA_UPDATING, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        case tsip_m_updated: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }

          if (mySession instanceof NgnAVSession) {
            NgnAVSession.handleMediaUpdate(mySession.getId(), e.getMediaType());
          }
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.MEDIA_UPDATED, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        case tsip_m_local_hold_ok: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }

          KinLog.d("SmartChat:NgnSipService", "Receive hold resposne as hold success");
          ((NgnInviteSession) mySession).setLocalHold(true);
          ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.HOLD);
          NgnAVSession avSession = NgnAVSession.getCallWaitingSession();
          if (avSession != null) {
            KinLog.d("SmartChat:NgnSipService", "Accept call waiting after hold success");
            avSession.acceptCall();
          }
          if (!NgnAVSession.isConferenceCallRunning()) {
            mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
                NgnInviteEventTypes.LOCAL_HOLD_OK, ((NgnInviteSession) mySession).getMediaType(),
                phrase));
          }
          break;
        }

        case tsip_m_local_hold_nok: {
          long sessionID = session.getId();
          NgnSipSession mySession = NgnAVSession.getSession(sessionID);
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(sessionID);
            if (mySession == null) {
              break;
            }
          }
          KinLog.d("SmartChat:NgnSipService", "Receive hold resposne as hold failure");
          NgnMediaType mediaType = ((NgnInviteSession) mySession).getMediaType();
          if (NgnAVSession.getSize() == 2) {
            session.hangup();
            session.delete();
            AVChat.isMCSUnhold = false;
          }
          // Check for call waiting
          NgnAVSession avSession = NgnAVSession.getCallWaitingSession();
          if (avSession != null) {
            KinLog.d("SmartChat:NgnSipService", "Accept call waiting after hold failure");
            avSession.acceptCall();
          }

          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionID,
              NgnInviteEventTypes.LOCAL_HOLD_NOK, mediaType, phrase));
          break;
        }

        case tsip_m_local_resume_ok: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }
          KinLog.d("SmartChat:NgnSipService", "Receive resume resposne as resume success");
          ((NgnInviteSession) mySession).setLocalHold(false);
          ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.INCALL);
          if (AVChat.isMCSUnhold) {
            AVChat.isMCSUnhold = false;
          }
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.LOCAL_RESUME_OK, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        case tsip_m_local_resume_nok: {
          long sessionID = session.getId();
          NgnSipSession mySession = NgnAVSession.getSession(sessionID);
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(sessionID);
            if (mySession == null) {
              break;
            }
          }
          KinLog.d("SmartChat:NgnSipService", "Receive resume resposne as resume failure");
          NgnMediaType mediaType = ((NgnInviteSession) mySession).getMediaType();

          if ((NgnAVSession.getSize() == 2) || AVChat.isMCSUnhold) {
            KinLog.i("SmartChat:NgnSipService", "Background CALL Resume failed hence clearing the session");
            session.hangup();
            session.delete();
          }
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(sessionID,
              NgnInviteEventTypes.LOCAL_RESUME_NOK, mediaType, phrase));
          break;
        }

        case tsip_m_remote_hold: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }
          ((NgnInviteSession) mySession).setRemoteHold(true);
          ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.REMOTEHOLD);
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.REMOTE_HOLD, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        case tsip_m_remote_resume: {
          NgnSipSession mySession = NgnAVSession.getSession(session.getId());
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(session.getId());
            if (mySession == null) {
              break;
            }
          }

          ((NgnInviteSession) mySession).setRemoteHold(false);
          ((NgnInviteSession) mySession).setState(NgnInviteSession.InviteState.INCALL);
          mSipService.broadcastInviteEvent(new NgnInviteEventArgs(session.getId(),
              NgnInviteEventTypes.REMOTE_RESUME, ((NgnInviteSession) mySession).getMediaType(),
              phrase));
          break;
        }

        default:
          break;
      }

      return 0;
    }

    static class ReferFinalResponseHandler implements Runnable {
      long sessionId;

      ReferFinalResponseHandler(long sessId) {
        sessionId = sessId;
      }

      @Override
      public void run() {
        if (sessionId >= 0) {
          NgnSipSession mySession = NgnAVSession.getSession(sessionId);
          if (mySession == null) {
            mySession = NgnMsrpSession.getSession(sessionId);
          }

          if (mySession == null) {
            return;
          }

          if (NgnMsrpSession.isGroupSession(mySession.getId())) {
            KinLog.d("SmartChat:NgnSipService", "Get 3xx-6xx response for Refer in a Group Chat");
          } else if (NgnAVSession.hasSession(mySession.getId())) {
            KinLog.d("SmartChat:NgnSipService", "Receive 3XX-6XX for REFER session");

            NgnMediaType mediaType = NgnMediaType.AudioVideo;
            NgnAVSession avSession = (NgnAVSession) mySession;
            NgnAVSession remoteSession = NgnAVSession.getSession(NgnAVSession.mReferSessionId);
            if (null != remoteSession) {
              remoteSession.resetReferParams();
            }
            mediaType = avSession.getMediaType();
            avSession.resetReferParams();

            if (FeaturesUtil.isCTIFeatureEnabled(NgnApplication.getContext())) {
              if (avSession != null) {
                KinLog.d("SmartChat:NgnSipService", "resetting isElloToE164Request flag");
                avSession.isElloToE164Request = false;
              }
            }
            KinLog.w("SmartChat:NgnSipService",
                "Call will not be transferred;Send start media event ");
            mySession.getMediaSessionMgr().mediaMgrUnSuspend();
            NgnAVSession.sendStartMedia(sessionId, mediaType);
          }
        }
      }
    }
  }
}
