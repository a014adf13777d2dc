/*
 * Builds and parses the text of chat payloads carried over MSRP sessions. Each payload has
 * CPIM-style headers (From, To, NS, imdn.Message-ID, DateTime, imdn.Disposition-Notification), a
 * blank line, an inner Content-Type/Content-Length block, another blank line and the body.
 * Receive-side helpers use plain substring searches to classify a payload as composing, delivery
 * or display notification, and to pull out its body, content type, message ids, sender and
 * timestamps. Send-side builders produce text or byte payloads, IMDN delivery and display XML, and
 * isComposing XML, with every timestamp formatted in UTC by getDateTimeForMSRPMessage. Other
 * helpers reduce SIP and tel URIs to numbers, derive HMAC-SHA1 ids keyed by the Wi-Fi MAC string,
 * and push a group's member list into NgnMsrpSession's shared static maps and into the database.
 * All members are static and the class keeps no state of its own.
 */
package com.selnevan.ello.ngn.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.sip.NgnMsrpSession;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NgnMsrpUtil {
	
	private static final String TAG = "SmartChat:NgnMsrpUtil";
	
	public final static String UTF_8 = "UTF-8";
	/**
	 * Codes returned by getMessageType; 1 is the fallback for any text that matches none of the
	 * other three tests.
	 */
	public static final int MESSAGE_TYPE_NORMAL = 1;
	public static final int MESSAGE_TYPE_COMPOSING = 2;
	public static final int MESSAGE_TYPE_NOTIFICATION_DELIVERED = 3;
	public static final int MESSAGE_TYPE_NOTIFICATION_DISPLAYED = 4;
	
	public static final String IMAGE_CONTENT = "image/*";

	/**
	 * Matches any text that contains the opening isComposing tag anywhere, body included; null
	 * gives false.
	 */
	public static boolean isComposingMessage(String receivedMessage) {
		return receivedMessage != null ? (receivedMessage
				.contains("<isComposing") ? true : false) : false;
	}

	public static boolean isDeliveryNotification(String receivedMessage) {
		return receivedMessage != null ? ((receivedMessage
				.contains("<delivery-notification>")) ? true : false) : false;
	}

	public static boolean isDisplayedNotification(String receivedMessage) {
		return receivedMessage != null ? ((receivedMessage
				.contains("<display-notification>")) ? true : false) : false;
	}

	/**
	 * Returns true only for the exact compact element with a delivered status and no whitespace
	 * between the tags, which is the form getDeliveredMessage writes; the first contains test is
	 * implied by the second.
	 */
	public static boolean getDeliveryStatus(String receivedMessage) {
		return receivedMessage != null ? ((receivedMessage
				.contains("<delivery-notification>") && receivedMessage
				.contains("<delivery-notification><status><delivered/></status></delivery-notification>")) ? true
				: false)
				: false;
	}

	/**
	 * Returns true only for the exact single-line display element that getDisplayedMessage writes;
	 * any whitespace between the tags makes it false.
	 */
	public static boolean getDisplayStatus(String receivedMessage) {
		return receivedMessage != null ? ((receivedMessage
				.contains("<display-notification>") && receivedMessage
				.contains("<display-notification><status><displayed/></status></display-notification>")) ? true
				: false)
				: false;
		}

	/**
	 * The tests run in a fixed order: composing, then delivered, then displayed. A payload that
	 * contains both an isComposing tag and a delivery-notification therefore yields 2, not 3.
	 */
	public static int getMessageType(String receivedMessage) {
		return isComposingMessage(receivedMessage) ? MESSAGE_TYPE_COMPOSING
				: (isDeliveryNotification(receivedMessage) ? MESSAGE_TYPE_NOTIFICATION_DELIVERED
						: (isDisplayedNotification(receivedMessage) ? MESSAGE_TYPE_NOTIFICATION_DISPLAYED
								: MESSAGE_TYPE_NORMAL));
	}

	/*
	 * /////////////////////////////////////////////////////////////////
	 * Message composition and parsing
	 */
	public static boolean isDeliveryRequired(String receivedMessage) {
		// Needs the header text followed by exactly one space and "positive-delivery".
		// "positive-delivery, display" also matches, because it starts with that text. "display"
		// on its own gives false.
		return receivedMessage != null ? (receivedMessage.contains("imdn.Disposition-Notification") ? (receivedMessage
				.contains("imdn.Disposition-Notification: positive-delivery") ? true
				: false)
				: false)
				: false;
	}

	public static boolean isDisplayedRequired(String receivedMessage) {
		// Accepts "positive-delivery, display" or "display" alone, but not "positive-delivery"
		// alone. The builders in this class send "positive-delivery, display", so their output
		// satisfies both this test and isDeliveryRequired.
		return receivedMessage != null ? (receivedMessage.contains("imdn.Disposition-Notification") ? (receivedMessage
				.contains("imdn.Disposition-Notification: positive-delivery, display") ? true
				: (receivedMessage
						.contains("imdn.Disposition-Notification: display") ? true
						: false))
				: false)
				: false;
    }

    /**
     * Extracts the body using the last Content-Length header. It reads the number, skips past the
     * blank line after that header line and returns that many characters. It returns null for null
     * or empty input, when no such header is found past position 0, or when no CRLF follows the
     * header.
     */
    public static String getNormalMessage(String receivedMessage) {

		KinLog.i(TAG, "Enter getNormalMessage");
		
		// Appending "" turns a null message into the text "null", so getContenttype gets a
		// non-null argument; the content type only decides whether the full message is logged.
		String contenttype = getContenttype(receivedMessage + "");		
		// getContenttype strips every space and keeps everything up to the CR, so only a header
		// that reduces to exactly "text/plain;" enables logging. For example, "Content-Type:
		// text/plain; charset=utf-8" reduces to "text/plain;charset=utf-8", which does not match.
		boolean isText = contenttype != null && contenttype.equalsIgnoreCase("text/plain;") ? true : false;
		if (isText)	KinLog.d(TAG, "receivedMessage : " + receivedMessage);
		
		int contentlen;

		String message = null;

		if (receivedMessage != null) {
			
			int length = receivedMessage.length();
			KinLog.d(TAG, "receivedMessage.length : " + length);
			
			if (length > 0) {
				
				// lastIndexOf picks the innermost Content-Length when outer and inner headers both
				// carry one; a match at index 0 is treated as not found.
				int index = receivedMessage.lastIndexOf("Content-Length: ");
				if (index > 0) {					
					String message1 = receivedMessage.substring(index, length);
					KinLog.d(TAG, "message1 : " + message1);					
					// With non-digits as the delimiter, the first token is the first run of digits
					// after the header. For example, "Content-Length: 5\r\n\r\nhello" gives 5.
					Scanner s = new Scanner(message1).useDelimiter("\\D+");
					contentlen = s.nextInt();
					KinLog.d(TAG, "contentLen : " + contentlen);				
					
					if (contentlen < 0) {
						return message;
					}

					// If the declared length is at least the whole message length, the length is
					// recomputed as whatever follows the header line and the blank line: total -
					// (pos + index + 4). For example, total 100, header at 60 and CRLF at offset
					// 18 of message1 give 100 - 82 = 18 characters.
					if(contentlen >= length){
						int pos = message1.indexOf("\r\n");
						contentlen = (length - (pos + index + 4));
						KinLog.d(TAG, "contentlen >= length : Contentlen : " + contentlen);
					}						
					
					index = message1.indexOf("\r\n");
					KinLog.d(TAG, "index : " + index);
					if (index > 0) {
						length = message1.length();
						KinLog.d(TAG, "message1.length : " + length);
						// The body starts after the header line's CRLF plus the blank line's CRLF,
						// hence index + 4.
						String message2 = message1.substring(index + ("\r\n".length() * 2), length);
						KinLog.d(TAG, "message2.length() : " + message2.length());
						
						// Clamps the count so the substring stays in range. For example, if 50 is
						// declared but only 30 characters remain, 30 are returned.
						if(message2.length() < contentlen)
							contentlen = message2.length();
						
						message = message2.substring(0, contentlen);
					}						
				}
			}
		}
		
		if (isText)KinLog.d(TAG, "message : " + message);
		
		KinLog.i(TAG, "Exit getNormalMessage");
		return message;
	}
    
    /**
     * Finds the body without reading Content-Length. It skips past the first blank line (outer
     * headers) and then the second (inner headers), and returns the text up to the next CRLF, or
     * the rest if there is none. It returns null when either blank line is missing or sits at
     * position 0.
     */
    public static String getNormalMsgWoContentLength  (String receivedMessage){        

        KinLog.i(TAG, "Enter getNormalMsgWoContentLength");

    	String contenttype = getContenttype( receivedMessage +"");
    	
		boolean isText = contenttype != null && contenttype.equalsIgnoreCase("text/plain;") ? true : false;
		if (isText)	KinLog.d(TAG, "receivedMessage : " + receivedMessage);

		String message = null;
        int CRLfIndex = receivedMessage.lastIndexOf("\r\n");
        int msgLen = receivedMessage.length();
        KinLog.d(TAG, "msg length : " + msgLen);
        KinLog.d(TAG, "index : " + CRLfIndex);
        	            
        // Trace: "A\r\n\r\nB\r\n\r\nhello\r\n" becomes "B\r\n\r\nhello\r\n" after the first skip,
        // then "hello\r\n", and finally "hello". Only the first line of a multi-line body is kept.
        CRLfIndex = receivedMessage.indexOf("\r\n\r\n");
        KinLog.d(TAG, "1 CRLFindex : " + CRLfIndex);            
        if(CRLfIndex >0){
        	String tempMsg = receivedMessage.substring(CRLfIndex+4);
			CRLfIndex = tempMsg.indexOf("\r\n\r\n");
            KinLog.d(TAG, "2 CRLF index : " + CRLfIndex);
            if(CRLfIndex >0){
            	String finalMsg = tempMsg.substring(CRLfIndex+4);
            	CRLfIndex = finalMsg.indexOf("\r\n");
            	KinLog.d(TAG, "after data CRLF index : " + CRLfIndex);
            	if(CRLfIndex >0){
            		message = finalMsg.substring(0,CRLfIndex);
            	}
            	else
            		message = finalMsg;
            }
        }
    	
		if (isText)	KinLog.d(TAG, "message : " + message);
		KinLog.i(TAG, "Exit getNormalMsgWoContentLength");
    	return message;
    }
	
    /**
     * Returns the text from the first "From:" up to, but not including, the first CRLF followed by
     * "--" (such as a multipart boundary line). It returns null if "From:" is absent or at
     * position 0, or if no such line follows.
     */
    public static String getSipInviteMessage(String receivedMessage){        
        KinLog.i(TAG, "Enter getSipInviteMessage");
    	String msgStr = null;
    	String message = null;
		int lastIndex = receivedMessage.indexOf("From:");
		KinLog.d(TAG, "lastIndex : " + lastIndex);
		if(lastIndex>0){
			msgStr = receivedMessage.substring(lastIndex,receivedMessage.length());
			int index = msgStr.indexOf("\r\n--");
			if(index >= 0) message = msgStr.substring(0, index);
			KinLog.d(TAG, "msgStr : " + msgStr);
		}
		KinLog.i(TAG, "Exit getSipInviteMessage");
		return message;
    }

	/**
	 * Uses the first Content-Length header, unlike getNormalMessage, which uses the last. A
	 * declared length of zero or less returns null. Otherwise it returns that many characters
	 * after the blank line, or fewer if the text is shorter.
	 */
	public static String getFirstChatMessage(String receivedMessage) {
		KinLog.i(TAG, "Enter getFirstChatMessage");

		String contenttype = getContenttype(receivedMessage + "");
		boolean isText = contenttype != null && contenttype.equalsIgnoreCase("text/plain;") ? true : false;	
		if (isText)	KinLog.d(TAG, "receivedMessage : " + receivedMessage);

		String message = null;
		int len;

		if (receivedMessage != null) {			
			int index = receivedMessage.indexOf("Content-Length:");
			if (index > 0){
				// Skips the header name, the colon and one space, so tempstr begins with the
				// digits that Integer.parseInt reads up to the CR.
				String tempstr = receivedMessage.substring(index + "Content-Length:".length() + 1);	// +1 => Include space
				index = tempstr.indexOf("\r");// as content length is on single line						
				if (index > 0) {
					String msgStr = tempstr.substring(0, index); // Contains content length
					KinLog.d(TAG, "len : " + msgStr);
					len = Integer.parseInt(msgStr);
					
					if (len <= 0) {
						return null;
					}

					index = tempstr.indexOf("\r\n");
					if (index > 0) {
						// For example, with tempstr "12\r\n\r\nhello world!", index is 2 and start
						// is 6.
						int start = index + ("\r\n".length() * 2);
						// This guard keeps substring in range; when start equals the length, the
						// result is the empty string.
						if (start <= tempstr.length()) {
							int available = tempstr.length() - start;
							// If the declared length exceeds what is left, everything to the end
							// is taken. For example, len 12 with 12 available gives start + 12;
							// len 20 with 12 available gives the whole remainder.
							int end = len > available ? tempstr.length() : start + len;
							message = tempstr.substring(start, end);
						}
					}
				}
			}
		}
		
		if (isText)	KinLog.d(TAG, "message : " + message);
		
		KinLog.i(TAG, "Exit getFirstChatMessage");
		return message;
	}

	/**
	 * Returns the value of the last Content-Length header as text, without parsing it. For
	 * example, "Content-Length: 42\r\n" gives "42". It returns null if the header is missing, at
	 * position 0, not followed by a CRLF, or lacking ": ".
	 */
	public static String getContentLength(String receivedMessageTemp) {

		KinLog.i(TAG, "Enter getContentLength");

		String contenttype = getContenttype(receivedMessageTemp + "");

		if (contenttype != null && contenttype.equalsIgnoreCase("text/plain;")) {
			KinLog.d(TAG, "receivedMessage : " + receivedMessageTemp);
		}

		String message = null;

		if (receivedMessageTemp != null) {
			String message2;
			int len = receivedMessageTemp.length();
			if (len > 0) {
				int index = receivedMessageTemp.lastIndexOf("Content-Length: ");
				if (index > 0) {
					message2 = receivedMessageTemp.substring(index, len);
					index = message2.indexOf("\r\n");
					if (index > 0) {
						String message1 = message2.substring(0, index);
						index = message1.indexOf(": ");
						if (index > 0) {
							int lenn = message1.length();
							message = message1.substring(index + 2);
						}
					}
				}
			}
		}
		KinLog.d(TAG, "message : " + message);
		KinLog.i(TAG, "Exit getContentLength");
		return message;
	}

	/**
	 * Returns the first Content-Type value with all spaces removed. For example, "Content-Type:
	 * message/imdn+xml\r\n" gives "message/imdn+xml".
	 */
	public static String getContenttype(String receivedMessage) {

		KinLog.i(TAG, "Enter getContenttype");

		String message = null;
		String message2 = null;
		String tempString = "Content-Type:";

		if (receivedMessage != null) {
			int index = receivedMessage.indexOf(tempString);
			if (index >= 0) {
				// Spaces are stripped from the whole remainder before the CR is searched, but only
				// the part up to that first CR is kept.
				String message1 = receivedMessage.substring(index).replaceAll(" ", "");
				
				// Only a header found after position 0 is cut out. A match at the very start
				// leaves message2 null, and the method returns null.
				if (index > 0) {
					index = message1.indexOf("\r");
					message2 = message1.substring(0, index).replaceAll(" ", "");
				}
				
				if (message2 != null) {
					if(message2.startsWith(tempString)){
						message = message2.substring(tempString.length());
					}else{
						KinLog.w(TAG, "message2  does not start with Content-Type: "); 
					}
				}
			}else{
				KinLog.w(TAG, "receivedMessage  does not start with Content-Type: "); 
			}
		}
		
		KinLog.d(TAG, "message : " + message);
		KinLog.i(TAG, "Exit getContenttype");
		return message;
	}

	/**
	 * Entries follow the iteration order of the HashSet, so their order is not fixed. Each member
	 * string is placed verbatim inside the uri attribute, and an empty set yields an empty list
	 * element.
	 */
	public static String formResourceXml(HashSet<String> memList){
    	// forms a resource-lists xml with one entry per member uri

      KinLog.i(TAG, "Enter formResourceXml ");

    	StringBuffer resourceListXML = new StringBuffer();
    	    	
    	resourceListXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		resourceListXML.append("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\">\r\n");
		resourceListXML.append("<list>\r\n");

	 	for(String i : memList){
        	KinLog.i(TAG, "item : "+ i);
        	resourceListXML.append("<entry uri=\"").append(i).append("\" />\r\n");
		}
		resourceListXML.append("</list>\r\n");
		resourceListXML.append("</resource-lists>\r\n");    	

      KinLog.d(TAG, "Exit formResourceXml: resourceListXML : "+ resourceListXML);

		return resourceListXML.toString();

    }

/**
 * Computes a two-way set difference into the caller's output sets. Members of resourceMemberList
 * that are not in savedGroupMembersList go to newMemberList, and saved members that are not in the
 * resource list go to referList. For example, resource {A,B} and saved {B,C} give new {A} and
 * refer {C}. If either input is null, nothing is added. Membership relies on NgnPhoneNumber's
 * equality, and both output sets must be non-null.
 */
public static void compareResourceListAndSavedMemberList(LinkedHashSet<NgnPhoneNumber> resourceMemberList, LinkedHashSet<NgnPhoneNumber> savedGroupMembersList, HashSet<NgnPhoneNumber> referList, HashSet<NgnPhoneNumber> newMemberList) {    
	
    if(resourceMemberList != null && savedGroupMembersList != null){
        for (NgnPhoneNumber resourceListnumber : resourceMemberList) {
      		if (!savedGroupMembersList.contains(resourceListnumber)){
      			newMemberList.add(resourceListnumber);
      		}
        }
        
        for (NgnPhoneNumber savedListnumber : savedGroupMembersList) {
      		if (!resourceMemberList.contains(savedListnumber)){
      			referList.add(savedListnumber);
      		}                
        }

    }
}

    /**
     * Returns the value after "imdn.Message-ID: " up to the CRLF. For example, "imdn.Message-ID:
     * 1700\r\n" gives "1700". It returns null if the header is missing, at position 0, or not
     * followed by a CRLF.
     */
    public static String getIMDNmessageid(String ImdnMessage){

      KinLog.i(TAG,"Enter getIMDNmessageid");

      String contenttype = getContenttype(ImdnMessage+"");
      boolean isText = contenttype != null && contenttype.equalsIgnoreCase("text/plain;") ? true : false;
      if (isText)  KinLog.d(TAG, "ImdnMessage : " + ImdnMessage);
      
    	String msgStr = null;
		String temp = null;
    	int index;
    	if(ImdnMessage!=null){
    		index = ImdnMessage.indexOf("imdn.Message-ID:");
        	if(index > 0){
        		// The offset skips the header name and exactly one space.
        		temp = ImdnMessage.substring(index+"imdn.Message-ID: ".length());
                    if( temp != null ){
                    	index = temp.indexOf("\r\n");
                    	if( index != -1 ){
                    		msgStr = temp.substring(0, index);
                    	}
                    }
        	}
    	}

    	KinLog.d(TAG,"ImdnMessage-id : "+ msgStr);
        KinLog.i(TAG,"Exit getIMDNmessageid");
    	return msgStr;
    }

    /**
     * Reads the text between "<message-id>" and the next "</", which is the id element that
     * getDisplayedMessage and getDeliveredMessage write. It returns null when the tag is absent or
     * at position 0.
     */
    public static String getNotimessageid(String ImdnMessage){
	        	
      KinLog.i(TAG,"Enter getNotimessageid");
      
      String contenttype = getContenttype(ImdnMessage+"");
      boolean isText = contenttype != null && contenttype.equalsIgnoreCase("text/plain;") ? true : false;
      if (isText)  KinLog.d(TAG, "ImdnMessage : " + ImdnMessage);
      
        String msgStr = null;
  		String temp = null;  		
        String searchStr = "<message-id>";
        
        int index;
    	if(ImdnMessage!=null){
    		index = ImdnMessage.indexOf(searchStr);
        	if(index > 0){
        		temp = ImdnMessage.substring(index+searchStr.length());
                if( temp != null ){
                	index = temp.indexOf("</");
                	msgStr = temp.substring(0, index);
                	}
        	}
    	}
    	KinLog.d(TAG,"Message-id : "+ msgStr);        
        KinLog.i(TAG,"Exit getNotimessageid");
    	return msgStr;
    }
    
    /**
     * searchStr is the opening tag without its closing bracket. The method skips searchStr plus
     * ">" and returns the text up to the next "<". For example, "...<state>active</state>" with
     * "<state" gives "active". It returns null when the tag is not found after position 0 or the
     * value is empty.
     */
    public static String getSearchValFromXmlMessage(String message, String searchStr){    	
        
      int index;
    	String returnStr = null, temp = null, lastStr = searchStr+">"; 
        index = message.indexOf(searchStr);
        KinLog.d(TAG, "search searchStr Index : " +index);
        if(index > 0){
        	temp = message.substring(index);
            KinLog.d(TAG, "searchStr first parse : " + temp);
            if( temp != null ){
            	temp = temp.substring(lastStr.length());
            	KinLog.i(TAG, "searchStr secondTime : " + temp);
            	
            	index = temp.indexOf("<");
               	KinLog.d(TAG, "search searchStr second Index : " +index);
                if( index > 0 ){
                	returnStr = temp.substring(0, index);
                }
            }
        }
       KinLog.d(TAG, "getSearchValFromXmlMessage returnStr : " +returnStr);
        return returnStr;
    }
    
	/**
	 * Builds "sip:" + number without dashes + "@" + the realm from the configuration service
	 * (using the shown default if unset). For example, "555-0100" becomes "sip:5550100@realm".
	 * That URI is passed through NgnUriUtils.getUserName; a null or empty result returns null, and
	 * otherwise NgnUriUtils.makeValidSipUri forms the result.
	 */
	public static String getValidSipUri(String number){
	    
		String realm =  NgnEngine.getInstance()
				.getConfigurationService().getString(
						"NETWORK_REALM.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						"sip-realm.example");
        String uri = "sip:"+ number.replace("-", "") + "@"+realm;        
        if(!NgnStringUtils.isNullOrEmpty(uri) && uri.startsWith("sip:")){
        	uri = NgnUriUtils.getUserName(uri);
        }        	
     	
		if (NgnStringUtils.isNullOrEmpty(uri)) {
			KinLog.w(TAG, "Null Uri");
			return null;
		}
		return NgnUriUtils.makeValidSipUri(uri);
	}

	/**
	 * Strips the scheme using its last occurrence. For tel it returns the text after "tel:" cut at
	 * the first double quote, with no further trimming. For sip or scheme-less input it cuts at
	 * the first ";" when "phone-context" is present, and otherwise at the first "@". For example,
	 * "sip:5550100@realm" gives "5550100", and "sip:5550100;phone-context=x@realm" also gives
	 * "5550100".
	 */
	public static String getNumberFromUri(String uri){
        String num1;
        String baseUrisplit;
        if(uri.contains("sip:")){
            num1 = uri.substring(uri.lastIndexOf("sip:") + 4);
        }else if(uri.contains("tel:")){
            num1 = uri.substring(uri.lastIndexOf("tel:") + 4);        
            boolean isPresent = num1.contains("\"");
            if(isPresent){
                num1 = num1.substring(0,num1.indexOf("\""));
            }
            return num1;
        }else{
            num1 = uri;
        }
        if(num1.contains("phone-context")){
            int end = num1.indexOf(";",0);
            baseUrisplit = num1.substring(0, end);
        }else if(num1.contains("@")){
            baseUrisplit = num1.substring(0,num1.indexOf("@"));
        }else{
            baseUrisplit = num1;
        }
        return baseUrisplit;
    }


    /**
     * The checks run in order: "sip:", "tel:", "sip9", then any "si". The "sip9" branch skips
     * those four characters. The "si" branch skips four characters from the last "si", which is
     * two characters beyond the match. After any branch other than tel, the result is cut at the
     * first "@"; there is no phone-context handling.
     */
    public static String getNumberFromPassertedUri(String uri){
        String num1;
        String baseUrisplit;
        if(uri.contains("sip:")){
            num1 = uri.substring(uri.lastIndexOf("sip:") + 4);
        }else if(uri.contains("tel:")){
            num1 = uri.substring(uri.lastIndexOf("tel:") + 4);        
            boolean isPresent = num1.contains("\"");
            if(isPresent){
                num1 = num1.substring(0,num1.indexOf("\""));
            }
            return num1;
        }else if(uri.contains("sip9")){
            num1 = uri.substring(uri.lastIndexOf("sip9") + 4);
        }else if(uri.contains("si")){
            num1 = uri.substring(uri.lastIndexOf("si") + 4);
        }else{
            num1 = uri;
        }
        if(num1.contains("@")){
            baseUrisplit = num1.substring(0,num1.indexOf("@"));
        }else{
            baseUrisplit = num1;
        }
        return baseUrisplit;
    }
    
/**
 * Returns the lowercased Wi-Fi MAC string from the current connection info, or a fixed fallback
 * MAC string when the platform reports none. It returns null when the connection info itself is
 * null.
 */
public static String getSecrectKey(Context context){
	
	WifiManager mWifiManager;
	mWifiManager = (WifiManager) context
			.getSystemService(Context.WIFI_SERVICE);
	String wifiMac = null;
	String secrectKey =null;
	
	if(mWifiManager.getConnectionInfo()!=null){
		wifiMac = mWifiManager.getConnectionInfo()
				.getMacAddress();
		if(wifiMac == null)
			wifiMac = "00:00:5e:00:53:00";

    	KinLog.d(TAG, "Before wifiMac : " + wifiMac);

    	// Lowercasing makes the key the same whatever case the platform reports the address in.
    	wifiMac = wifiMac.toLowerCase();

    	KinLog.d(TAG, "wifiMac : " + wifiMac);

		secrectKey = wifiMac;
	}
	return secrectKey;
}

/**
 * Computes an HMAC-SHA1 of the current time in milliseconds, written as decimal text, using the
 * bytes of getSecrectKey as the key. It returns the digest as lowercase hex, or "" if the
 * algorithm or key is rejected.
 */
public static String getContributionId(Context context) {
	String hexString ="";
	Mac mac;
	try {
		
		String secrectKey = getSecrectKey(context);
		
		long time = getCurrentTimeMillis();
		
		String messageStr = time+ "";
		mac = Mac.getInstance("HmacSHA1");
		SecretKeySpec secret = new SecretKeySpec(secrectKey.getBytes(), "HmacSHA1");
		mac.init(secret);
		byte[] digest = mac.doFinal(messageStr.getBytes());
		// BigInteger with signum 1 reads the digest as positive, and toString(16) drops leading
		// zeros. One "0" is prefixed when the length is odd. For example, a 39-digit result
		// becomes 40 digits, but a digest whose first byte is zero can still yield 38 or fewer.
		hexString= new BigInteger(1, digest).toString(16);
		if(hexString.length()%2 !=0 )
			hexString = "0" + hexString;

	} catch (NoSuchAlgorithmException e) {
      KinLog.e(TAG,"NoSuchAlgorithmException : "+ e.toString());
		e.printStackTrace();
	} catch (InvalidKeyException e) {
    KinLog.e(TAG,"InvalidKeyException : "+ e.toString());

		e.printStackTrace();
	}
	return hexString;
	
}

/**
 * Uses the same key, HMAC and hex formatting as getContributionId; only the time input differs.
 */
public static String getConversationId(Context context) {
	String hexString ="";
	Mac mac;
	try {
		
		String secrectKey = getSecrectKey(context);
		
		// seeded one millisecond earlier than the contribution id
		long time = System.currentTimeMillis() - 1;
		
		String messageStr = time+ "";
		mac = Mac.getInstance("HmacSHA1");
		SecretKeySpec secret = new SecretKeySpec(secrectKey.getBytes(), "HmacSHA1");
		mac.init(secret);
		byte[] digest = mac.doFinal(messageStr.getBytes());
		hexString= new BigInteger(1, digest).toString(16);
		if(hexString.length()%2 !=0 )
			hexString = "0" + hexString;

	} catch (NoSuchAlgorithmException e) {
      KinLog.e(TAG,"NoSuchAlgorithmException : "+ e.toString());
		e.printStackTrace();
	} catch (InvalidKeyException e) {
    KinLog.e(TAG,"InvalidKeyException : "+ e.toString());

		e.printStackTrace();
	}
	return hexString;
	
}


/**
 * Returns ts unchanged; no time-zone offset is applied.
 */
public static long convertToLocalTimestamp(long ts){
	return ts;
}

/**
 * Returns ts unchanged, like convertToLocalTimestamp.
 */
public static long convertGMTTimestamp(long ts){
	return ts;
}


public static long getCurrentTimeMillis(){
	
	long currentTime = System.currentTimeMillis();
	return currentTime;
	
}

/**
 * The id is the current time in milliseconds as decimal text, so two calls within the same
 * millisecond return the same id.
 */
public static String generateMessageId(){
	
	long timestamp = getCurrentTimeMillis();
	return timestamp+"";
}

/**
 * Each byte is printed as unsigned hex with no zero padding, followed by a space. For example,
 * {0x0a, -1} gives "a ff ".
 */
public static String toHexString(byte[] ba) {
	
    StringBuilder str = new StringBuilder();
    for(int i = 0; i < ba.length; i++)
        str.append(String.format("%x ", ba[i]));
    return str.toString();
}



/**
 * This method is to Form a data message.
 * 
 * @param messageId
 * @param userData
 * @param timeStamp
 */
public static String getDataMessage(String messageId, String userData, long timeStamp) {

		// Layout: anonymous From and To, the imdn namespace, the id, the UTC time, a request for
		// delivery and display notifications, a blank line, the inner type and length, another
		// blank line, then the body.
		StringBuffer dataMessage = new StringBuffer();

		dataMessage.append("From: <sip:anonymous@anonymous.invalid>\r\n");
		dataMessage.append("To: <sip:anonymous@anonymous.invalid>\r\n");
		dataMessage.append("NS: imdn <urn:ietf:params:imdn>\r\n");

		dataMessage.append("imdn.Message-ID: ").append(messageId).append("\r\n");
		dataMessage.append("DateTime: ").append(getDateTimeForMSRPMessage(timeStamp)).append("\r\n");
		dataMessage.append("imdn.Disposition-Notification: positive-delivery, display\r\n");

		dataMessage.append("\r\n");

		dataMessage.append("Content-Type: text/plain; charset=utf-8\r\n");

		try {
			// Content-Length counts UTF-8 bytes, not characters; for example, "héllo" gives 6. If
			// the charset lookup throws, the length header is left out.
			byte[] userDataBytes = userData.getBytes(NgnMsrpUtil.UTF_8);
			int length = userDataBytes.length;
			KinLog.d(TAG, "length : " + length);	
			dataMessage.append("Content-Length: ").append(length).append("\r\n");

		} catch (UnsupportedEncodingException e) {
      KinLog.e(TAG, "UnsupportedEncodingException", e);
		}

		dataMessage.append("\r\n");

		// The body is appended with no trailing CRLF, unlike formGroupDataMessage.
		dataMessage.append(userData);

		return dataMessage.toString();
}


	/**
	 * Same layout as the text getDataMessage, except that From carries moURI and the body is
	 * followed by a CRLF that Content-Length does not count.
	 */
	public static String formGroupDataMessage(String messageId,
			String userData, long timeStamp,String moURI){
      KinLog.d(TAG, "Enter formGroupDataMessage moURI : "+ moURI);
      
      StringBuffer dataMessage = new StringBuffer();
			
		dataMessage.append("From: <"+ moURI +">\r\n");
		dataMessage.append("To: <sip:anonymous@anonymous.invalid>\r\n");
		dataMessage.append("NS: imdn <urn:ietf:params:imdn>\r\n");

		dataMessage.append("imdn.Message-ID: ").append(messageId).append("\r\n");
		dataMessage.append("DateTime: ").append(getDateTimeForMSRPMessage(timeStamp)).append("\r\n");
		dataMessage.append("imdn.Disposition-Notification: positive-delivery, display\r\n");
    
    dataMessage.append("\r\n");
    
		dataMessage.append("Content-Type: text/plain; charset=utf-8\r\n");

		try {
			byte[] userDataBytes = userData.getBytes(NgnMsrpUtil.UTF_8);
			int length = userDataBytes.length;
			KinLog.d(TAG, "length : " + length);
			dataMessage.append("Content-Length: ").append(length).append("\r\n");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		
		dataMessage.append("\r\n");		
		// Logs the hex of userData encoded in the platform default charset, not the UTF-8 bytes
		// that were counted above.
		KinLog.d(TAG, "toHexString(userData) : " + NgnMsrpUtil.toHexString(userData.getBytes()));
		dataMessage.append(userData).append("\r\n");
		
		return dataMessage.toString();
	}


	
  /**
   * Takes the last "From: <sip:" (11 characters, skipped), keeps the text up to ">" and then up to
   * "@". For example, "From: <sip:5550100@realm>" gives "5550100". Each missing marker leaves the
   * result null, and a From line with a tel URI or different spacing does not match.
   */
  public static String getFromUri(String message) {		

		String baseUrisplit = null;

		String num1 = null;

		String afterUri = null;

    int index = message.lastIndexOf("From: <sip:");

    if (index != -1)

      num1 = message.substring(index + 11);



    KinLog.d(TAG, "afterFrom : " + num1);



    if (num1 != null) {

      index = num1.indexOf(">");

      if (index != -1)
        afterUri = num1.substring(0, index);
    }

    KinLog.d(TAG, "afterUri : " + afterUri);
		
    if (afterUri != null) {
      index = afterUri.indexOf("@");
        if (index != -1)
          baseUrisplit = afterUri.substring(0, index);
    }


    KinLog.d(TAG, "fromUri : " + baseUrisplit);

		return baseUrisplit;
	}

	/**
	 * Skips "DateTime:" plus one space (10 characters) after the last match, and returns the text
	 * up to and including the first "Z". That is the UTC form written by
	 * getDateTimeForMSRPMessage. It returns null if either marker is missing.
	 */
	public static String getDateTime(String message) {
		
		int index = message.lastIndexOf("DateTime:");
		String timestamp = null;

		String num1 = null;
		
		if (index != -1)
			num1 = message.substring(index + 10);

		if (num1 != null) {
			index = num1.indexOf("Z");
			if (index != -1) {
				timestamp = num1.substring(0, index + 1);				
			}
		}
		
		return timestamp;
	}
	
	/**
	 * Reads the value of the datetime element up to and including "Z" and parses it as UTC to
	 * epoch milliseconds. It returns 0 when the tag or the "Z" is missing, when parsing fails, or
	 * when the remainder contains the date literal checked below.
	 */
	public static long getDateTimeFromIMDN(String message){
		int index = message.indexOf("<datetime>");
		String timestamp = null;
		String num1 = null;

		if(index != -1)
			num1 = message.substring(index + 10);

		if(num1 != null){
			if(num1.contains("2012-10-25")){
				return 0;
			}
			index = num1.indexOf("Z");
			if(index != -1)
				timestamp = num1.substring(0,index+1);
		}

		if(timestamp == null) return 0;
		if(timestamp != null)
			KinLog.i(TAG, "timestamp is "+timestamp);
		 // The pattern matches getDateTimeForMSRPMessage's output, milliseconds included, so a
		 // value without milliseconds fails to parse and yields 0.
		 SimpleDateFormat yyyyMMMddHHmmssSSSZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		 TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
		 yyyyMMMddHHmmssSSSZ.setTimeZone(utcTimeZone);

		 Date date = null;
		 long dateInMillis;
		 
		 try {
			date = yyyyMMMddHHmmssSSSZ.parse(timestamp);
			dateInMillis = date.getTime();
		} catch (ParseException e) {
			dateInMillis = 0;
			e.printStackTrace();
		}
		return dateInMillis;
	}


	/**
	 * Same headers as the text variant, but with a caller-given type and Content-Length equal to
	 * userData.length in bytes. The headers are encoded in the platform default charset and joined
	 * with the raw data; no CRLF follows the data.
	 */
	public static byte[] getDataMessage(String messageId, long timeStamp, byte[] userData, String contentType) {
	
			StringBuffer dataMessage = new StringBuffer();
	
			dataMessage.append("From: <sip:anonymous@anonymous.invalid>\r\n");
			dataMessage.append("To: <sip:anonymous@anonymous.invalid>\r\n");
			dataMessage.append("NS: imdn <urn:ietf:params:imdn>\r\n");
	
			dataMessage.append("imdn.Message-ID: ").append(messageId).append("\r\n");
			dataMessage.append("DateTime: ").append(getDateTimeForMSRPMessage(timeStamp)).append("\r\n");
			dataMessage.append("imdn.Disposition-Notification: positive-delivery, display\r\n");
	
			dataMessage.append("\r\n");
			dataMessage.append("Content-Type: ").append(contentType).append("\r\n");							
			
			dataMessage.append("Content-Length: ").append(userData.length).append("\r\n");		
			dataMessage.append("\r\n");		
	
			byte[] header = dataMessage.toString().getBytes();		
			
			// The array holds the header bytes followed by the data, and c tracks the write
			// position. For example, a 200-byte header and 1000 bytes of data make a 1200-byte
			// array with the data starting at index 200.
			byte[] body = new byte[header.length + userData.length];
	
			int c = 0;
			for (int i = 0; i < header.length; i++) {
				body[c] = header[i];
				c = c + 1;
			}
	
			for (int i = 0; i < userData.length; i++) {
				body[c] = userData[i];
				c = c + 1;
			}
			return body;
	}

	/**
	 * Builds the same byte layout as the byte getDataMessage, except that From carries moURI for a
	 * group session.
	 */
	public static byte[] formDataMessageForGroupAttachment(String messageId, long timeStamp, byte[] userData, String contentType,String moURI){

		StringBuffer dataMessage = new StringBuffer();

		dataMessage.append("From: <").append(moURI).append(">\r\n");
		dataMessage.append("To: <sip:anonymous@anonymous.invalid>\r\n");
		dataMessage.append("NS: imdn <urn:ietf:params:imdn>\r\n");

		dataMessage.append("imdn.Message-ID: ").append(messageId).append("\r\n");
		dataMessage.append("DateTime: ").append(getDateTimeForMSRPMessage(timeStamp)).append("\r\n");
		dataMessage.append("imdn.Disposition-Notification: positive-delivery, display\r\n");

		dataMessage.append("\r\n");
		dataMessage.append("Content-Type: "+ contentType +"\r\n");							

		dataMessage.append("Content-Length: ").append(userData.length).append("\r\n");		
		dataMessage.append("\r\n");		

		byte[] header = dataMessage.toString().getBytes();		

		byte[] body = new byte[header.length + userData.length];

		int c = 0;
		for (int i = 0; i < header.length; i++) {
			body[c] = header[i];
			c = c + 1;
		}

		for (int i = 0; i < userData.length; i++) {
			body[c] = userData[i];
			c = c + 1;
		}
		return body;

	}

	/**
	 * For group chat, From is this user's identity from configuration and To is toUri; otherwise
	 * both are anonymous. Each notification gets a fresh id from generateMessageId and the current
	 * time. The body is delivered XML carrying the caller's timestamp string, or displayed XML
	 * stamped with the current time.
	 */
	public static String getNotificationMessage(String messageId, boolean isDeliveredNotification, String timestamp,String toUri,boolean isGroupChat) {
		StringBuffer notificationMessage = new StringBuffer();
		String selfUri = Engine.getInstance().getConfigurationService().getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
    KinLog.d(TAG, "getNotificationMessage : selfUri : "+selfUri+" messageId : "+messageId+" isGroupChat : "+isGroupChat);
    if(isGroupChat){
			notificationMessage.append("From: <").append(selfUri).append(">\r\n");
			notificationMessage.append("To: <").append(toUri).append(">\r\n");	
		}else{
			notificationMessage.append("From: <sip:anonymous@anonymous.invalid>\r\n");
			notificationMessage.append("To: <sip:anonymous@anonymous.invalid>\r\n");	
		}

		notificationMessage.append("NS: imdn <urn:ietf:params:imdn>\r\n");
		notificationMessage.append("imdn.Message-ID: ").append(generateMessageId()).append("\r\n");
		notificationMessage.append("DateTime: ").append(getDateTimeForMSRPMessage(0)).append("\r\n");
		notificationMessage.append("Content-Disposition: notification\r\n");		
		notificationMessage.append("\r\n");
		notificationMessage.append("Content-Type: message/imdn+xml\r\n");

		if (isDeliveredNotification) {
			// getDeliveredMessage is called twice and gives the same text both times, since it
			// does not read the clock. Content-Length is the character count, which equals the
			// byte count only while messageId and timestamp are ASCII.
			notificationMessage.append("Content-Length: ").append(getDeliveredMessage(messageId,timestamp).length()).append("\r\n");
			notificationMessage.append("\r\n");
			notificationMessage.append(getDeliveredMessage(messageId,timestamp));
		} else {
			// The two calls may read different clock values, but the UTC format has a fixed width,
			// so the length header still matches the body appended below.
			notificationMessage.append("Content-Length: ").append(getDisplayedMessage(messageId).length()).append("\r\n");
			notificationMessage.append("\r\n");
			notificationMessage.append(getDisplayedMessage(messageId));
		}

		return notificationMessage.toString();
	}
	

	/**
	 * The status element stays on one line so that getDisplayStatus's exact substring test matches
	 * it; the datetime is the current time.
	 */
	public static String getDisplayedMessage(String messageId) {
		StringBuffer displayedMessage = new StringBuffer();
		displayedMessage.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		displayedMessage.append("<imdn xmlns=\"urn:ietf:params:xml:ns:imdn\">\r\n");
		displayedMessage.append("<message-id>").append(messageId).append("</message-id>\r\n");
		displayedMessage.append("<datetime>").append(getDateTimeForMSRPMessage(0)).append("</datetime>\r\n");
		displayedMessage.append("<display-notification><status><displayed/></status></display-notification>\r\n");
		displayedMessage.append("</imdn>\r\n");
		return displayedMessage.toString();
	}
	
	/**
	 * The XML starts with the "<isComposing" tag that isComposingMessage looks for. The content
	 * type element is always text/plain, and refresh carries the timer value as given.
	 */
	public static String getComposingMessage(String status, int sendIsComposingTimer) {
		StringBuffer composingMessage = new StringBuffer();
		composingMessage.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		composingMessage.append("<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"\r\n");
		composingMessage.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
		composingMessage.append("xsi:schemaLocation=\"urn:ietf:params:xml:ns:im-composing\r\n");
		composingMessage.append("iscomposing.xsd\">\r\n");
		composingMessage.append("<state>").append(status).append("</state>\r\n");
		String contentType = "text/plain";
		composingMessage.append("<contenttype>").append(contentType).append("</contenttype>\r\n");
		composingMessage.append("<refresh>").append(sendIsComposingTimer).append("</refresh>\r\n");
		composingMessage.append("</isComposing>\r\n");

    KinLog.d(TAG, " isComposingMessage "+ composingMessage);

		return composingMessage.toString();
	}

	/**
	 * Wraps getComposingMessage's XML in CPIM-style headers with fromUri as sender. Unlike the
	 * data builders, it writes To before From and carries no NS or imdn headers. Content-Length is
	 * the UTF-8 byte length of the XML, and that header is left out if encoding throws.
	 */
	public static String getGroupComposingMessage(String fromUri, String status, int sendIsComposingTimer){
		StringBuffer groupComposingMessage = new StringBuffer();
		long timeStamp = getCurrentTimeMillis();

		String composingMessage = getComposingMessage(status, sendIsComposingTimer);

		groupComposingMessage.append("To: <sip:anonymous@anonymous.invalid>\r\n");
		groupComposingMessage.append("From: <").append(fromUri).append(">\r\n");
		groupComposingMessage.append("DateTime: ").append(getDateTimeForMSRPMessage(timeStamp)).append("\r\n");

		groupComposingMessage.append("\r\n");

		groupComposingMessage.append("Content-Type: application/im-iscomposing+xml; charset=utf-8\r\n");

		try {
			byte[] userDataBytes = composingMessage.getBytes(NgnMsrpUtil.UTF_8);
			int length = userDataBytes.length;
      KinLog.d(TAG, "length : " + length);
			groupComposingMessage.append("Content-Length: ").append(length).append("\r\n");			
			
		} catch (UnsupportedEncodingException e) {
      KinLog.e(TAG, "getGroupComposingMessage  UnsupportedEncodingException: "+ e.toString());
		}
			
		groupComposingMessage.append("\r\n");	
		groupComposingMessage.append(composingMessage);

    		KinLog.d(TAG, " isComposingMessage CPIM"+ groupComposingMessage);

    		return groupComposingMessage.toString();
    }    

	/**
	 * A timestamp of 0 means "now". Output is UTC with milliseconds and a literal Z; for example,
	 * 1500 ms past the epoch renders with seconds 01 and milliseconds 500.
	 */
	public static String getDateTimeForMSRPMessage(long timeStamp){

		if(timeStamp == 0){
			 timeStamp = getCurrentTimeMillis();
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");		
		
		TimeZone tz = TimeZone.getTimeZone("UTC");
	    formatter.setTimeZone(tz);
	    
		String dateFr = formatter.format(new Date(timeStamp));
		return dateFr;
	}
	
	/**
	 * The timestamp is inserted verbatim. The closing tags share one line with the status, which
	 * matches getDeliveryStatus's exact substring.
	 */
	private static String getDeliveredMessage(String messageId, String timestamp) {
		StringBuffer deliveredMessage = new StringBuffer();
		deliveredMessage.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		deliveredMessage.append("<imdn xmlns=\"urn:ietf:params:xml:ns:imdn\">\r\n");
		deliveredMessage.append("<message-id>").append(messageId).append("</message-id>\r\n");
		deliveredMessage.append("<datetime>").append(timestamp).append("</datetime>\r\n");
		deliveredMessage.append("<delivery-notification><status><delivered/></status></delivery-notification></imdn>\r\n");
		return deliveredMessage.toString();
	}

  /**
   * Returns true for identical strings. Otherwise only a sip/tel pair is compared: the sip part
   * runs from the first ":" to the first "@", and the tel part from the first ":" to "@" or the
   * end. Both parts include the leading colon. For example, "sip:5550100@realm" against
   * "tel:5550100" compares ":5550100" with ":5550100" and returns true. Two differing sip URIs
   * return false.
   */
  public static boolean compareUserNameFromUri(String uri1, String uri2) {
    boolean returnval = true;
    KinLog.d(TAG, "compareUserNameFromUri uri1 uri2 " + uri1 + "  "
        + uri2);

    if (uri1.equals(uri2)) {
      KinLog.d(TAG, "exit success compareUserNameFromUri uri1 uri2 " + uri1
          + "  " + uri2);
    } else {
      String SipStr = "";
      String TelStr = "";
      if (uri1.startsWith("sip") && uri2.startsWith("tel")) {
        SipStr = uri1;
        TelStr = uri2;
      } else if (uri1.startsWith("tel") && uri2.startsWith("sip")) {
        SipStr = uri2;
        TelStr = uri1;
      }

      if (!SipStr.equals("") && !TelStr.equals("")) {
        int firstcolon1 = SipStr.indexOf(":");
        int firstat1 = SipStr.indexOf("@");

        if (firstcolon1 != -1 && firstat1 != -1) {

          String value1 = SipStr.substring(firstcolon1, firstat1);
          int firstcolon2 = TelStr.indexOf(":");
          int firstat2 = TelStr.indexOf("@");

          if (firstcolon2 == -1) {
            KinLog.d(TAG, "exit failure compareUserNameFromUri uri1 uri2 "
                + uri1 + "  " + uri2);
            returnval = false;
          } else {
            String value2 = firstat2 == -1 ? TelStr.substring(firstcolon2)
                : TelStr.substring(firstcolon2, firstat2);
            if (value1.equals(value2)) {
              KinLog.d(TAG, "exit success compareUserNameFromUri uri1 uri2 "
                  + uri1 + "  " + uri2);
            } else {
              KinLog.d(TAG, "exit failure compareUserNameFromUri uri1 uri2 "
                  + uri1 + "  " + uri2);
              returnval = false;
            }
          }
        } else {
          KinLog.d(TAG, "exit failure compareUserNameFromUri uri1 uri2 "
              + uri1 + "  " + uri2);
          returnval = false;
        }
      } else {
        KinLog.d(TAG, "exit failure compareUserNameFromUri uri1 uri2 " + uri1
            + "  " + uri2);
        returnval = false;
      }
    }
    return returnval;
  }

  /**
   * Reads this user's identity URI from configuration and reduces it to a number with
   * getNumberFromUri.
   */
  public static String getSelfNumber() {

    String impu = Engine.getInstance().getConfigurationService().getString(
        "IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
    return NgnMsrpUtil.getNumberFromUri(impu);
  }


  /**
   * Finds the session mapped to groupId, records the new member list for it in the shared static
   * map, then compares that list with the cached saved list and writes the differences to the
   * database.
   */
  public static void updateGroupInfo(LinkedHashSet<NgnPhoneNumber> memberList, int groupId) {
    KinLog.d(TAG, "Enter updateGroupInfo ");
    long sesId = 0;

    // Each static map is locked only while it is used. The two locks are taken one after another,
    // not nested.
    synchronized (NgnMsrpSession.sGroupSessionsUser) {
      for (Long id : NgnMsrpSession.sGroupSessionsUser.keySet()) {
        if (groupId == NgnMsrpSession.sGroupSessionsUser.get(id)) {
          sesId = id;
          break;
        }
      }
    }
    // A session id of 0 means no session matched, so the session map is left alone, but the
    // database update below still runs.
    if (sesId != 0) {
      synchronized (NgnMsrpSession.sGroupSessionsMemberList) {
        NgnMsrpSession.sGroupSessionsMemberList.put(sesId, memberList);
        KinLog.d(TAG, "updateGroupInfo: Update group memberlist for group Id"+groupId+" sesId:"+sesId);
        for (NgnPhoneNumber ngn : memberList) {
          KinLog.d(TAG, "memberList: " + ngn.getNumber());
        }
      }
    }

      HashSet<NgnPhoneNumber> referList = new HashSet<NgnPhoneNumber>();
    HashSet<NgnPhoneNumber> newMemberList = new HashSet<NgnPhoneNumber>();

    LinkedHashSet<NgnPhoneNumber> savedGroupMembersList = Engine.getInstance()
      .getCacheService().getGroupMemberListById(groupId);

    // If the cache returns null, the comparison adds nothing and both updates receive empty sets.
    compareResourceListAndSavedMemberList(memberList,
      savedGroupMembersList, referList, newMemberList);

    if (referList != null) {
      // referList holds saved members missing from memberList and is passed with false.
      // newMemberList holds members not yet saved and is passed with true.
      NgnEngine.getInstance().getDatabaseService().updateGroupMembers(referList, groupId, false);
    }
    if (newMemberList != null) {
      NgnEngine.getInstance().getDatabaseService().updateGroupMembers(newMemberList, groupId, true) ;
    }

  }
  
}
