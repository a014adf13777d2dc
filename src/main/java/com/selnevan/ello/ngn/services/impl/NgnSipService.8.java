package com.selnevan.ello.ngn.services.impl;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventTypes;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnRegistrationSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnUriUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import org.doubango.tinyWRAP.RegistrationEvent;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_register_event_type_t;

public class NgnSipService  implements INgnSipService, tinyWRAPConstants
{
	private final INgnConfigurationService mConfigurationService;
	/**
	 * Static, so every service instance shares this session and its From URI.
	 */
	public static NgnRegistrationSession mRegSession;
	public static boolean isforbiddenRegistration = false;

	public static class MySipCallback extends SipCallback {
		private final NgnSipService mSipService;

		/* (non-Javadoc)
		 * @see org.doubango.tinyWRAP.SipCallback#OnRegistrationEvent(org.doubango.tinyWRAP.RegistrationEvent)
		 */
		@Override
		public int OnRegistrationEvent(RegistrationEvent e) 
		{
			tsip_register_event_type_t type = e.getType();
			String phrase = e.getPhrase();
			SipSession session = e.getBaseSession(); 
			short code = e.getCode();
			// Events without a base session are ignored and only get the return value.
			if(session != null)
			{
				long sessionId = session.getId();
				SipMessage message = e.getSipMessage();

				KinLog.d("SmartChat:NgnSipService", "OnRegistrationEvent: " + phrase);
				KinLog.d("SmartChat:NgnSipService", "my code : " + code);
				switch($SWITCH_TABLE$org$doubango$tinyWRAP$tsip_register_event_type_t()[type.ordinal()]){
				case 3:

					INgnConfigurationService mConfigurationService = NgnEngine.getInstance().getConfigurationService();
					String selfUri = mConfigurationService.getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							"");
					String contactHeader =message.getContactHeader();
					KinLog.i("SmartChat:NgnSipService", "contactHeader : " + contactHeader);
					
					RegistrationRulesUtil.updateRegResFeatureTags(contactHeader);

					//Get OwnSipUri from P-Associated-Header.
					String associateUri = message.getSipHeaderValue("P-Associated-URI", 0);
					KinLog.d("SmartChat:NgnSipService", "associateUri index 0 : " + associateUri);
					String homeLineUri = null;
					if(associateUri != null) {
						// Angle brackets are stripped before the tel check and number extraction
						// so that neither sees header punctuation.
						associateUri=associateUri.replaceAll("<", "").replaceAll(">", "");
						KinLog.i("SmartChat:NgnSipService", "Sip or Tel Recieved in 200 OK  of register request" + associateUri);

						if(associateUri.contains("tel:"))
							associateUri = NgnSipService.convertTelToSipUri(NgnUriUtils.getValidPhoneNumberForMessage(associateUri)); 

						// The From URI always comes from entry 0, even when that entry is later
						// skipped as the own identity.
						mRegSession.setFromUri(associateUri);

						//1st attempt
						String temp = NgnMsrpUtil.getNumberFromUri(associateUri);
						
						// Picks the home line as the first P-Associated-URI entry, of indices 0 to
						// 2, whose number is not contained in the own identity. If selfUri holds
						// 15551230000 and entry 0 yields that number, entry 1 is tried next.
						if(selfUri.contains(temp.trim()))
						{
							//2nd Attempt
							associateUri = message.getSipHeaderValue("P-Associated-URI", 1);
							KinLog.i("SmartChat:NgnSipService", "associateUri index 1 : " + associateUri);
							if(associateUri != null){
								associateUri=associateUri.replaceAll("<", "").replaceAll(">", "");
								if(selfUri.contains(NgnMsrpUtil.getNumberFromUri(associateUri).trim()))
								{
									//3rd attempt
									associateUri = message.getSipHeaderValue("P-Associated-URI", 2);
									KinLog.i("SmartChat:NgnSipService", "associateUri index 2 : " + associateUri);
									if(associateUri != null){
										associateUri=associateUri.replaceAll("<", "").replaceAll(">", "");
										if(selfUri.contains(NgnMsrpUtil.getNumberFromUri(associateUri).trim()))
										{
											//3 attempt Fail
											KinLog.i("SmartChat:NgnSipService", "Check 3 attempt didnt get homeline uri");
										}
										else
										{
											KinLog.i("SmartChat:NgnSipService", "home line uri got in 3rd attempt: "+associateUri);
											homeLineUri = associateUri;
										}
									}
								}
								else
								{
									//2nd attempt got homeline uri 
									KinLog.i("SmartChat:NgnSipService", "home line uri got in 2nd attempt: "+associateUri);
									homeLineUri = associateUri;
								}
							}
						}
						else
						{
							//1stAttempt got homeline Uri
							KinLog.i("SmartChat:NgnSipService", "home line uri got in 1st attempt: "+associateUri);
							homeLineUri = associateUri;
						}
					}
					KinLog.i("SmartChat:NgnSipService", "home line uri before writting in persistance:  "+homeLineUri);
					// A value is written on every pass, so a home line left from an earlier
					// registration is replaced by the default when none of the three entries
					// qualifies.
					if(homeLineUri != null){
						mConfigurationService.putString("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", homeLineUri);
					}else {
						mConfigurationService.putString("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);
					}
					if(!mConfigurationService.commit()){
						KinLog.e("SmartChat:NgnSipService", "Failed to Commit() Home Line URI");
					}

					// Runs after the home line is persisted. A 403 also raises the static
					// forbidden flag, which nothing here clears again.
					if(code == 403)
					{
						isforbiddenRegistration = true;
						// Broadcast unregister event
						mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId, NgnRegistrationEventTypes.UNREGISTRATION_OK, code, phrase));
					}
					// A 408 gets the same unregistration broadcast as a 403 but leaves the
					// forbidden flag unchanged.
					if(code == 408)
					{
						//Broadcast unregister event
						mSipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(sessionId, NgnRegistrationEventTypes.UNREGISTRATION_OK, code, phrase));
					}

					break;
				default:
					break;
				}
			}

			return 0;
		}

	}

}
