/*
 * Runs contact discovery for the messaging client. It fetches a GCM sender ID from a configured
 * discovery server, starts the GCM service and sends the registration ID. It then uploads the
 * phone book and keeps the server in step with added and deleted contacts. One instance, reached
 * through getDiscoveryServiceInst, shares its state with its inner AsyncTasks: the persisted
 * discovery flag, the static added/deleted number caches and their in-flight flags. Control runs
 * from onLoadContactFinished to StartDiscovery, then to a background ProcessDiscovery, then to a
 * handler message that calls startGCMService; a successful SendRegIdTask starts
 * UploadContactsTask. Failed tasks schedule a delayed broadcast whose token names the step to
 * retry.
 */
package com.selnevan.ello.activation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GCMIntentService;
import com.selnevan.ello.activation.dto.ContactListRequest;
import com.selnevan.ello.activation.dto.ContactListResponse;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.activation.dto.PhoneBookContactRequest;
import com.selnevan.ello.activation.dto.PhoneBookContactResponse;
import com.selnevan.ello.gcmclient.CommonUtilities;
import com.selnevan.ello.gcmclient.GcmService;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnObservableList;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.OnLoadContactListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;

public class ServiceDiscovery implements ContactCallbackFunc 
{
	private static final String TAG = "SmartChat:ServiceDiscovery";
	private Context context = null;
	/**
	 * Broadcast action sent once a server reply has been applied to local contacts.
	 */
	public static final String INTENT_DISCOVERY_UPDATE="com.ixvolia.discover.intent.INTENT_DISCOVERY_UPDATE";
	public static final String EXTRA_TOKEN = "token";
	/**
	 * Action of the five-minute retry broadcast; EXTRA_TOKEN in it names the step that failed.
	 */
	private static final String INTENT_FOR_DISC_RETRY = "com.ixvolia.discover.intent.RETRY";
	/**
	 * Shared by both handleDiscoveryFailure overloads so that each new failure cancels the alarm
	 * the previous one scheduled.
	 */
	private static PendingIntent  retryPendingIntent = null;



	/**
	 * Singleton; the constructor assigns itself here, and getDiscoveryServiceInst creates it
	 * lazily along with both contact caches.
	 */
	private static ServiceDiscovery mServiceDiscoveryInst = null;
	private String mSenderId;
	private String mRegId;
	/**
	 * Mirrors the persisted discovery status; it becomes true after a full phone-book upload gets
	 * a reply. startGCMService checks it before registering the contact callback, and
	 * startGCMRegister checks it before continuing discovery.
	 */
	public Boolean discoverCompleted = false;
	/**
	 * Gate for uploadSavedContacts, which does nothing until startGCMService has started
	 * GcmService and set this.
	 */
	public Boolean gcmserviceStarted = false;
	/**
	 * Numbers waiting to be sent as additions. Contact callbacks and task threads both touch it,
	 * so access synchronizes on the set itself; the deleted set below follows the same rule.
	 */
	private static HashSet<NgnPhoneNumber> addedContactsCache = null;
	private static HashSet<NgnPhoneNumber> deletedContactsCache = null;
	private String msisdn = null;
	/**
	 * True while an add upload is in flight, so new additions are only merged into the cache. Only
	 * a successful UploadAddContactTask clears it; the delete flag below works the same way for
	 * deletions.
	 */
	private Boolean addContactUpdateOngoing = false;
	private Boolean deleteContactUpdateOngoing = false;
	public INgnConfigurationService configurationService;
	public UploadContactsTask mUploadContactsTask = null;
	private UploadAddContactTask mUploadAddContactsTask = null;
	private UploadDeleteContactTask mUploadDeleteContactsTask = null;
	public SendRegIdTask mSendRegIdTask = null;
	public SendContactReqTask mSendContactReqTask = null;
	private AsyncTask<Void, Void, Integer> mRegisterAsyncTask;

	/**
	 * Handler bound to LooperThread. It is volatile because StartAsyncTask's background thread
	 * reads it after LooperThread assigns it.
	 */
	private volatile Handler mDiscHandler = null;
	/**
	 * Message codes handled by mDiscHandler.
	 */
	private static final int DISCOVERY_FAIL = 200;
	private static final int DISCOVERY_RETRY = 201;
	private static final int DISCOVERY_SENDERID_RCVD = 202;
	/**
	 * Keeps StartDiscovery from starting a second attempt; it is reset only when the sender ID
	 * fetch fails.
	 */
	private boolean isDiscovStartedFlag = false;
	/**
	 * Set by LoadContactCallBack; StartDiscovery does nothing until the contact list has loaded.
	 */
	private boolean loadContactFinished;

	/**
	 * Restores the completed flag (default false) and the saved GCM sender ID (default from
	 * configuration), so a restarted process keeps the state of the last run.
	 */
	protected ServiceDiscovery() {
		KinLog.i(TAG,"ServiceDiscovery Constructor");
		configurationService = getEngine().getConfigurationService();
		KinLog.i(TAG,"DiscoveryMechanism before calling ProcessDiscovery ");
		mServiceDiscoveryInst = this;
		gcmserviceStarted = false;
		discoverCompleted = configurationService.getBoolean("DISCOVERY_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		KinLog.d(TAG,"Discover Completed flag is : " +discoverCompleted);
		CommonUtilities.SENDER_ID = configurationService.getString("GCM_SENDER_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_GCM_SENDER_ID);
		KinLog.d(TAG,"ServiceDiscovery: Saved SENDER ID is : "+CommonUtilities.SENDER_ID);
	}


	/**
	 * Each create method replaces its task field with a new instance, because an AsyncTask can be
	 * executed only once; every caller in this class executes the new task right after.
	 */
	public void createSendRegIdTask() 
	{
		KinLog.i(TAG, "Enter createSendRegIdTask" );
		mSendRegIdTask = null;
		mSendRegIdTask = new SendRegIdTask();
	}
	public void createSendContactReqTask() 
	{
		KinLog.i(TAG, "Enter createSendContactReqTask" );
		mSendContactReqTask = null;
		mSendContactReqTask = new SendContactReqTask();
	}
	public void createUploadDeleteContactTask() 
	{
		KinLog.i(TAG, "Enter createUploadDeleteContactTask" );
		mUploadDeleteContactsTask = null;
		mUploadDeleteContactsTask = new UploadDeleteContactTask();
	}
	public void createUploadAddContactTask() 
	{
		KinLog.i(TAG, "Enter createUploadAddContactTask" );
		mUploadAddContactsTask = null;
		mUploadAddContactsTask  = new UploadAddContactTask();
	}
	public void createUploadContactsTask() 
	{
		KinLog.i(TAG, "Enter createUploadContactsTask" );
		mUploadContactsTask = null;
		mUploadContactsTask = new UploadContactsTask();
	}

	/**
	 * Lazily creates the singleton and both static contact caches; the rest of the class assumes
	 * the caches are non-null.
	 */
	public static ServiceDiscovery getDiscoveryServiceInst() {
		if(mServiceDiscoveryInst == null) {
			mServiceDiscoveryInst = new ServiceDiscovery();
			addedContactsCache = new HashSet<NgnPhoneNumber>();
			deletedContactsCache = new HashSet<NgnPhoneNumber>();
		}
		return mServiceDiscoveryInst;
	}

	/**
	 * Stores the context later used to start services and schedule retries, and the formatted
	 * number that UploadContactsTask appends to its URL; the number is also persisted.
	 */
	public void setParams(Context mContext,String formattedmsisdn)
	{
		context = mContext;
		msisdn = formattedmsisdn;
		configurationService.putString("DISCOVER_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", msisdn);
		configurationService.commit();  
		KinLog.i(TAG, "Saved msisdn in persistence storage");
	}
	protected NgnEngine getEngine(){
		return Engine.getInstance();
	}

	/**
	 * Picks the scheme for discovery URLs that lack one: https only when the configured stage-one
	 * activation URL, or its default, starts with https.
	 */
	private boolean useHttpsClient(){
		String httpGetUrl = configurationService.getString("ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "http://activation.vendor.example/activation-server/2.0/activate");
		return (httpGetUrl != null && httpGetUrl.startsWith("https"));
	}

	/**
	 * Runs on the handler thread once a sender ID is known, falling back to the application
	 * context if none was stored. gcmserviceStarted is set before the saved added (type 1) and
	 * deleted (type 0) numbers are replayed, because uploadSavedContacts ignores calls while that
	 * flag is false. The contact-change callback is registered here only after a completed
	 * discovery; SendRegIdTask also registers it.
	 */
	public void startGCMService() 
	{
		KinLog.i(TAG, "Enter startGCMService" );

		if(CommonUtilities.SENDER_ID != null) {

			if (context == null)
			{

				context = NgnApplication.getContext();
			}
			//if context is still null return
			if (context !=null) {

				Intent gcmRegService = new Intent(context,GcmService.class);
				context.startService(gcmRegService);
				gcmserviceStarted = true;
				//Once the GCM Service is started register the Callback for the contacts
				if(discoverCompleted) {
					NgnEngine.getInstance().getContactService().setOnContactUpdateCallback(mServiceDiscoveryInst);
				}
				//trigger deferred add/del request from Startdiscovery handling
				//since gcm service is not started at this time
				uploadSavedContacts(1);
				uploadSavedContacts(0);

			} else {
				KinLog.w(TAG,"startGCMService failed as context is null");
			}	

		} else {
			KinLog.w(TAG,"Not Starting GCMService as SENDER ID is null, Will start when SENDER ID is recvd");
		}
	}

	/**
	 * Uses the GCM service context if there is one, else the application context, and returns if
	 * neither exists. Without a stored registration ID it clears discoverCompleted and requests
	 * registration. With one, it calls the registration-completed handler unless discovery already
	 * finished, and publishes the ID and status in CommonUtilities.
	 */
	public void startGCMRegister()
	{
		KinLog.i(TAG, "Enter startGCMRegister" );
		String regId;
		Context tempContext;

		if (GcmService.getGCMServiceContext() != null) {
			tempContext = GcmService.getGCMServiceContext();
		} else {
			if (NgnApplication.getContext() == null) {
				KinLog.i(TAG, "startGCMRegister Do not call GCMRegistrar.getRegistrationId() as cotext  is null " );
				return;
			}
			KinLog.i(TAG, "startGCMRegister GcmService.getGCMServiceContext() is null " +
					"get context from appln" );
			tempContext = NgnApplication.getContext();
		}
		regId = GCMRegistrar.getRegistrationId(tempContext);
		if (regId.equals("")) {
			//Device not yet Registered
			if(discoverCompleted) {
				//Got a new Device Id, update the flag
				discoverCompleted = false;
			}
			GCMRegistrar.register(tempContext, CommonUtilities.SENDER_ID);
		} 
		else {
			KinLog.d(TAG, "Device Already Registered : RegId : "+regId);  
			if(!discoverCompleted) {

				GCMIntentService.GCMRegCompletedHandler();
			} else {
				KinLog.i(TAG,"Discovery is completed , So skipping the rest of the discovery procedure");
			}
			//set the global variables with this reg id
			CommonUtilities.REGN_ID = regId;
			CommonUtilities.RegnStatus = true;
		}
	}

	/**
	 * Type 1 replays persisted additions, type 0 persisted deletions, and any other value does
	 * nothing. The stored comma-separated list, for example "111,222", becomes two NgnPhoneNumber
	 * entries that replace the cache before a fresh upload task starts. Unlike
	 * handleContactChange, it leaves the in-flight flags unchanged.
	 */
	public void uploadSavedContacts(int type)
	{

		if(gcmserviceStarted == false) { 
			KinLog.e(TAG, "uploadSavedContacts gcmserviceStarted == false, will upload after starting gcmservice " );
		} else {
			if (type == 1) {

				String addedContactsString = NgnEngine.getInstance().getConfigurationService().
						getString("DISCOVER_ADDED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								NgnConfigurationEntry.DEFAULT_DISCOVER_ADDED_CONTACTS);
				if(addedContactsString == null) {
					KinLog.e(TAG, "uploadSavedContacts addedContactsString is null ");
				} else {

					String[] items = addedContactsString.split(",");
					List<String> container = Arrays.asList(items);

					synchronized (addedContactsCache) {
						if(addedContactsCache!=null && !addedContactsCache.isEmpty()){
							addedContactsCache.clear();
						}
						for(String number:container) {
							KinLog.d(TAG,"uploadSavedContacts added number "+number);
							if (number!=null)
								addedContactsCache.add(new NgnPhoneNumber(number));
						}
					}
					//triggering an earlier saved add contact request
					getDiscoveryServiceInst().createUploadAddContactTask();
					getDiscoveryServiceInst().mUploadAddContactsTask.execute(new Void[0]);
				}

			} else if (type == 0) {

				String deletedContactsString = NgnEngine.getInstance().getConfigurationService().
						getString("DISCOVER_DELETED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
								NgnConfigurationEntry.DEFAULT_DISCOVER_DELETED_CONTACTS);

				if(deletedContactsString == null) {
					KinLog.e(TAG, "uploadSavedContacts deletedContactsString is null ");
				} else {

					String[] items = deletedContactsString.split(",");
					List<String> container = Arrays.asList(items);
					synchronized (deletedContactsCache) {
						if(deletedContactsCache != null && !deletedContactsCache.isEmpty()){
							deletedContactsCache.clear();
						}
						for(String number:container) {
							KinLog.d(TAG,"uploadSavedContacts deleted number "+number);
							if (number!=null)
								deletedContactsCache.add(new NgnPhoneNumber(number));
						}
					}
					//triggering an earlier saved delete contact request
					getDiscoveryServiceInst().createUploadDeleteContactTask();
					getDiscoveryServiceInst().mUploadDeleteContactsTask.execute(new Void[0]);
				}
			}
		}
	}

	/**
	 * Stops GcmService through the stored context; with no stored context it only logs a warning.
	 */
	public void stopGCMService()
	{
		KinLog.i(TAG, "Enter stopGCMService" );
		if (context != null) {
			final Intent gcmRegServ = new Intent(context,GcmService.class);
			//stop GCM service.
			context.stopService(gcmRegServ);

		}
		else {
			KinLog.w(TAG,"StopGCMService failed as context is null");
		}

	}

	/**
	 * Contact-change callback: changeType 1 means added numbers, 0 deleted ones. While an upload
	 * of that kind is in flight, the numbers are only merged into its cache; if any are new, the
	 * cache grows and the running task's onPostExecute schedules a retry instead of clearing it.
	 * Otherwise the cache is replaced by this batch and a new upload task starts.
	 */
	@Override
	public void handleContactChange(HashSet<NgnPhoneNumber> contactListChanged, int changeType) 
	{
		KinLog.i(TAG, "Enter ContactCallback" );



		if (changeType == 1) {

			//If an update is already going on, only add the numbers to the cache.
			if(addContactUpdateOngoing){
				synchronized (addedContactsCache) {
					for(NgnPhoneNumber phoneNumber : contactListChanged){
						addedContactsCache.add(phoneNumber);
					}

				}
			} else {

				addContactUpdateOngoing = true;
				synchronized (addedContactsCache) {
					if(addedContactsCache != null && !addedContactsCache.isEmpty()){
						addedContactsCache.clear();
					}
					for(NgnPhoneNumber phoneNumber : contactListChanged){
						addedContactsCache.add(phoneNumber);
					}
				}


				getDiscoveryServiceInst().createUploadAddContactTask();
				getDiscoveryServiceInst().mUploadAddContactsTask.execute(new Void[0]);
			}

		} else if (changeType == 0) {
			if(deleteContactUpdateOngoing){
				synchronized (deletedContactsCache) {
					for(NgnPhoneNumber phoneNumber : contactListChanged){
						deletedContactsCache.add(phoneNumber);
					}

				}
			} else {

				deleteContactUpdateOngoing = true;

				synchronized (deletedContactsCache) {
					if(deletedContactsCache != null && !deletedContactsCache.isEmpty()){
						deletedContactsCache.clear();
					}
					for(NgnPhoneNumber phoneNumber : contactListChanged){
						deletedContactsCache.add(phoneNumber);
					}

					// Before deletions are uploaded, each number that isSmartChatUser does not
					// report is written back through updateSmartChatUser with both boolean
					// arguments false.
					for (Iterator<NgnPhoneNumber> ne = deletedContactsCache.iterator(); ne.hasNext(); ){

						java.util.Iterator<NgnPhoneNumber> iter = ne;

						NgnPhoneNumber deleteCache = iter.next();

						boolean cacheHasNumAlsoAsSC = Engine.getInstance().getDatabaseService().isSmartChatUser(deleteCache.getNumber());
						if(!cacheHasNumAlsoAsSC)
						{
							//Number is not a SmartChat user
							Engine.getInstance().getDatabaseService().updateSmartChatUser(deleteCache.getNumber(), false, false);
						}
					}
				}

				getDiscoveryServiceInst().createUploadDeleteContactTask();
				getDiscoveryServiceInst().mUploadDeleteContactsTask.execute(new Void[0]);
			}
		} 

	}

	/**
	 * Retry path: re-runs whichever upload still has cached numbers; the in-flight flags stay as
	 * they are.
	 */
	public void handleUpdateContactRetry() throws UnsupportedEncodingException {
		//Check if there is any pending update and trigger it
		if (addedContactsCache.size() > 0) {
			createUploadAddContactTask();
			mUploadAddContactsTask.execute(new Void[0]); 
		}
		if (deletedContactsCache.size() > 0) {
			createUploadDeleteContactTask();
			mUploadDeleteContactsTask.execute(new Void[0]);
		}
	}
	
	
	/**
	 * Needs a configured discovery URL and password plus a loaded contact list. The first call
	 * that qualifies marks discovery as started, drops the old sender ID and completion state,
	 * starts the looper thread if no handler exists yet, and launches the background fetch.
	 */
	public void StartDiscovery() 
	{

		KinLog.i(TAG, "StartDiscovery" );
		String discoveryURL =  configurationService.getString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",NgnConfigurationEntry.DEFAULT_DISCOVERY_URL);
		String discoveryPWD =  configurationService.getString("DISCOVER_PASSWORD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",NgnConfigurationEntry.DEFAULT_DISCOVER_PASSWORD);
		//check if prov provided the info
		if ((discoveryURL != null) && (discoveryPWD != null)) {
			if(isDiscovStartedFlag) {
				//not call discovery if its already started as onLoadContactFinished() will call again and again
				KinLog.w(TAG,"StartDiscovery Already Started");
			} else {
				KinLog.v(TAG, "StartDiscovery =  " + loadContactFinished);
				if(loadContactFinished) {
					isDiscovStartedFlag = true;
					discoverCompleted = false;
					CommonUtilities.SENDER_ID = null;

					if (mDiscHandler == null) {
						LooperThread loop = new LooperThread();
						loop.start();
					}
					StartAsyncTask();
				}
			}

		} else {
			KinLog.i(TAG, "discovery cannot be run as the URL and PWD is null" );
		}

	}

	/**
	 * Runs ProcessDiscovery off the main thread. On success it waits on this object's monitor
	 * until LooperThread has created mDiscHandler, then posts DISCOVERY_SENDERID_RCVD so
	 * startGCMService runs on the looper thread. An interrupted wait returns -1.
	 */
	public void StartAsyncTask() 
	{
		mRegisterAsyncTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				
				int status = -1;
				try {
					status = ProcessDiscovery();

				} catch (AuthenticationException e) {
					e.printStackTrace();
				}

				// Success needs both a status from ProcessDiscovery and a non-null sender ID; -1
				// here means the request failed or threw an authentication exception.
				if ((status != -1) && (CommonUtilities.SENDER_ID != null)) {
					synchronized (ServiceDiscovery.this) {
						// The null check before each wait covers a handler that was already
						// published, and the loop repeats the check after any wakeup.
						while (mDiscHandler == null) {
							try {
								ServiceDiscovery.this.wait();
							} catch (InterruptedException e) {
								return -1;
							}
						}
					}
					mDiscHandler.sendMessage(
                            mDiscHandler.obtainMessage(DISCOVERY_SENDERID_RCVD));
					status = 0;
				}
				return status;
			}

			// On the main thread, a non-zero result reopens StartDiscovery and arms the one-minute
			// sender ID retry alarm.
			@Override
			protected void onPostExecute(Integer result) {
				if (result != 0) {
					KinLog.w(TAG,"Failed to get senderid on attempt, Starting Alarm to retry ");
					//allow the retry to run discovery again
					isDiscovStartedFlag = false;
					startAlarmForDiscRetry();
				}
				mRegisterAsyncTask = null;
			}

		};
		mRegisterAsyncTask.execute(null, null, null);
	}

	public String getSenderId() {
		return mSenderId;
	}

	public void setRegistrationId(String regid) {
		mRegId = regid;
	}
	public String getRegistrationId() {
		return mRegId;
	}

	public Integer ProcessDiscovery() throws AuthenticationException {

		String clientOs; 
		String clientVersion;
		String operatorId; 
		String httpGetUrl;
		String newhttpGetUrl;
		String response = null;
		Integer statuscode = -1;

		KinLog.i(TAG,"ProcessDiscovery begin");

		// Clear SENDER_ID
		CommonUtilities.SENDER_ID = null;

		//fetching discovery server url
		httpGetUrl  = configurationService.getString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",NgnConfigurationEntry.DEFAULT_DISCOVERY_URL);
		if (httpGetUrl.endsWith("?"))
		{
			KinLog.i(TAG,"ProcessDiscovery begin with DEFAULT_DISCOVERY_URL");
			newhttpGetUrl = httpGetUrl;
		}
		else 
		{

			newhttpGetUrl = (useHttpsClient()?"https://":"http://") + httpGetUrl;
			newhttpGetUrl += "/discovery-server/1.0/config?";
		}

		KinLog.d(TAG, "ProcessDiscovery httpGetUrl is : " +newhttpGetUrl);  

		operatorId = configurationService.getString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","Kineto");
		clientOs = configurationService.getString("CLIENT_OS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","Android");
		clientVersion = configurationService.getString("CLIENT_VERSION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","1.0");
		KinLog.d(TAG, "ProcessDiscovery clientOS ClientVersion operatorID:  " +clientOs+clientVersion+operatorId);   
		//call discovery with default discovery url

		try {
			response = HttpUtil.newhttpDiscoveryRequest(clientOs, clientVersion, operatorId, newhttpGetUrl);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//Set the value to global
		CommonUtilities.SENDER_ID = response; 

		// Save SENDER_ID locally on persistence storage
		if (response != null) {
			statuscode = 0;
			configurationService.putString("GCM_SENDER_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", CommonUtilities.SENDER_ID);
			configurationService.commit();
			KinLog.i(TAG, "ProcessDiscovery: Saving SENDER_ID in persistence storage.. Done");
		}

		KinLog.d(TAG,"Function ProcessDiscovery got response and assigned to sender is : "+ response);
		KinLog.i(TAG,"ProcessDiscovery end");
		return statuscode;
	}

	/**
	 * Builds the full upload body with one MOBILE entry per phone number of each contact, so a
	 * contact with three numbers adds three entries. The list is read while holding its monitor,
	 * which excludes other code that synchronizes on it. An empty phone book still yields a
	 * request with no contacts, and the count is refreshed before Gson serializes it.
	 */
	public String  getContactsAsJSonString() {
		NgnObservableList<NgnContact> mNgnContactList = NgnEngine.getInstance().getContactService().getObservableContacts();
		ContactListRequest requestToServer = new ContactListRequest();
		synchronized (mNgnContactList) {
			List<NgnContact> tempList = mNgnContactList.getList();
			KinLog.d(TAG, " tempList size : " +tempList.size());
			if (tempList.size() != 0) {
				for ( NgnContact contact : tempList) {
					List <NgnPhoneNumber> phoneNumbers = contact.getPhoneNumbers();
					if (phoneNumbers != null) {
						for ( NgnPhoneNumber phoneNumber : phoneNumbers) {
							PhoneBookContactRequest req = new PhoneBookContactRequest(phoneNumber.getNumber(), "MOBILE");
							//add to the jsonRequest
							KinLog.d(TAG, " Enter getContactsAsJSonString : " +phoneNumber.getNumber());
							requestToServer.addContact(req);
						}
					}
				}
			}
		}
		KinLog.d(TAG, "phone numbers to upload: "+ requestToServer.getNumberOfContacts());
		requestToServer.updateContactsCount();
		Gson gsonParser = new GsonBuilder().create();
		String jsonReqString = gsonParser.toJson(requestToServer);
		return jsonReqString;
	}

	/**
	 * Same body format for an incremental change; callers hold the cache's lock while passing it,
	 * so the set cannot change during iteration.
	 */
	public String  getContactUpdateAsJSonString(HashSet<NgnPhoneNumber> contactListChanged) {
		ContactListRequest requestToServer = new ContactListRequest();
		if (contactListChanged.size() != 0) {
			for ( NgnPhoneNumber phoneNumber : contactListChanged) {
				PhoneBookContactRequest req = new PhoneBookContactRequest(phoneNumber.getNumber(), "MOBILE");
				//add to the jsonRequest
				KinLog.d(TAG, " Enter getContactsAsJSonString : " +phoneNumber.getNumber());
				requestToServer.addContact(req);
			}
		}

		requestToServer.updateContactsCount();
		Gson gsonParser = new GsonBuilder().create();
		String jsonReqString = gsonParser.toJson(requestToServer);
		return jsonReqString;
	}


	/**
	 * Applies a server reply. Each phone number it lists is marked on every matching local contact
	 * and stored through updateSmartChatUser with true then false. INTENT_DISCOVERY_UPDATE is
	 * broadcast once after all numbers are handled.
	 */
	public void updateSmartChatUsers(String responseToUpload) {


		Gson gsonParser = new GsonBuilder().create();
		ContactListResponse response = gsonParser.fromJson(responseToUpload, ContactListResponse.class);
		List<PhoneBookContactResponse> responseList = response.getContacts();
		for (PhoneBookContactResponse tmpRes : responseList) {
			ArrayList<NgnContact> contactList = NgnEngine.getInstance().getContactService().getContactListByNumber( new NgnPhoneNumber(tmpRes.getPhoneNumber()));
			if(contactList !=null) { 
				//Update the smartchat info
				synchronized (contactList) {
					for (NgnContact contact : contactList) {
						KinLog.d(TAG, "Updating the phonenumber : " + tmpRes.getPhoneNumber()
								+"as smartchat user" );
						contact.updatePhoneNumber(tmpRes.getPhoneNumber(), true);
						//update the database with the user info as SmartChat User
						INgnDatabaseService service = NgnEngine.getInstance().getDatabaseService();
						service.updateSmartChatUser(tmpRes.getPhoneNumber(), true ,false);
					}
				}
			}
		}
		//broadcast intent
		NgnApplication.getContext().sendBroadcast(new Intent(INTENT_DISCOVERY_UPDATE));


	}

	/**
	 * Marks one number on its matching contacts and in the database; unlike updateSmartChatUsers,
	 * it passes true as the last database argument and sends no broadcast.
	 */
	public void updateSmartChatUser(String msisdn) {
		KinLog.i(TAG, "updateSmartChatUser");
		ArrayList<NgnContact> contactList = NgnEngine.getInstance().getContactService().getContactListByNumber( new NgnPhoneNumber(msisdn));
		if(contactList !=null) { 
			//Update the smartchat info
			synchronized (contactList) {
				for (NgnContact contact : contactList) {
					KinLog.d(TAG, "Updating the phonenumber : " + msisdn
							+" as smartchat user" );
					contact.updatePhoneNumber(msisdn, true);
					//update the database with the user info as SmartChat User
					NgnEngine.getInstance().getDatabaseService().updateSmartChatUser(msisdn, true ,true);
				}
			}
		}
	}
	/**
	 * Uploads the whole phone book by POST and treats any reply body as the list of known users.
	 * Success persists the discovery status, so later startGCMService calls register the contact
	 * callback directly. A missing client, protocol or I/O errors, or other exceptions give -1,
	 * and onPostExecute then schedules an UPLOAD_DB_RETRY alarm.
	 */
	public class UploadContactsTask extends  AsyncTask<Void,Void,Integer> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... params) {

			KinLog.i(TAG, "Enter UploadContactsTask doInBackground" );
			String contactsString = getContactsAsJSonString();
			String returnString;
			Integer status = 0;
			KinLog.d(TAG, " Enter uploadContactsToServer : " +contactsString);   
			longInfo(contactsString);
			/*
			 * Creating new request with capability to post string object(json)
			 */
			String httpURL = configurationService.getString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","http://qa-server-1.discovery.vendor.example/discovery-server/1.0/contact?");
			String uploadURL;
			if (httpURL.endsWith("?"))
			{
				KinLog.i(TAG,"ProcessDiscovery begin with DEFAULT_UPLOAD_CONTACT_URL");
				uploadURL = httpURL;
			}
			else 
			{

				uploadURL  = (useHttpsClient()?"https://":"http://") + httpURL;
				uploadURL  += "/discovery-server/1.0/contact?";
			}
			KinLog.d(TAG, " Enter uploadContactsToServer : " +contactsString);   
			KinLog.d(TAG, " upload URL : " +uploadURL);   
			// The own number stored by setParams becomes the query string after the '?'.
			uploadURL +=   msisdn;
			HttpPost httpost=new HttpPost(uploadURL);

			StringEntity se = null;
			try {
				se = new StringEntity(contactsString);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpost.setEntity(se);
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");

			try{
				DefaultHttpClient client = HttpUtil.getHttpClient();
				if (client ==null)
				{
					status = -1;
				}
				else {
					BasicResponseHandler responseHandler = new BasicResponseHandler();
					try {
						// BasicResponseHandler throws for status codes of 300 and above, which
						// lands in the ClientProtocolException branch; a 2xx body is returned as a
						// string.
						returnString = client.execute(httpost, responseHandler,HttpUtil.getHttpContext(uploadURL));
					} 
					catch (ClientProtocolException exx)
					{
						KinLog.e(TAG, "HTTP Protocol error in upload contact task"+ exx);
						exx.printStackTrace();
						status = -1;
						return status;
					}
					catch (IOException exx)
					{
						KinLog.e(TAG, "Any problem or connection got aborted"+ exx);
						exx.printStackTrace();
						status = -1;
						return status;
					}

					KinLog.d(TAG, "return string  in uploadContactsUpdateToServer : " +returnString);  
					if (returnString != null) {
						KinLog.i(TAG, "return string  in uploadContactsToServer is not null " );
						updateSmartChatUsers(returnString);

						//set discovery status as completed
						discoverCompleted = true;
						configurationService.putBoolean("DISCOVERY_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
						//save the new state when state is changed
						configurationService.commit();
						status = 0;
					}
				}
			}catch (Exception ex){
				KinLog.e(TAG, "Exception in uploadContactsToServer" + ex);
				status = -1;
			} 

			return status;
		}
		@Override
		protected void onPostExecute(Integer result) {
			KinLog.i(TAG, "Enter UploadContactsTask onPostExecute" );
			if (result != 0) { 
				KinLog.w(TAG, "handleMessage : uploadContactsToServer response is false");
				handleDiscoveryFailure("UPLOAD_DB_RETRY");
			} else {
				KinLog.i(TAG, "handleMessage : uploadContactsToServer response is success" );
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Sends the GCM registration ID to the subscriber endpoint; an HttpUtil result of 0 counts as
	 * success, and exceptions leave -1. The contact-change callback is registered whatever the
	 * result. Success starts the full phone-book upload; failure schedules SEND_REGID_RETRY.
	 */
	public class SendRegIdTask extends AsyncTask<Void,Void,Integer> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			Integer status = -1; 
			KinLog.i(TAG, "Enter SendRegIdTask doInBackground" );
			String httpGetUrl = configurationService.getString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","http://qa-server-1.discovery.vendor.example/discovery-server/1.0/subscriber?");
			String newhttpGetUrl;
			if (httpGetUrl.endsWith("?"))
			{
				KinLog.i(TAG,"ProcessDiscovery begin with DEFAULT_REGISTER_SUBSCRIBE_URL");
				newhttpGetUrl = httpGetUrl;
			}
			else 
			{

				newhttpGetUrl  = (useHttpsClient()?"https://":"http://") + httpGetUrl;
				newhttpGetUrl  += "/discovery-server/1.0/subscriber?";
			}

			KinLog.d(TAG,"Function SendRegIdToServer regid is : " +CommonUtilities.REGN_ID);
			KinLog.d(TAG,"httpGetUrl is : "+newhttpGetUrl);

			try {
				status = HttpUtil.httpSendRegId( newhttpGetUrl,CommonUtilities.REGN_ID);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			KinLog.d(TAG,"Function SendRegIdToServer returned : " +status);
			NgnEngine.getInstance().getContactService().setOnContactUpdateCallback(mServiceDiscoveryInst);
			return status;
		}
		@Override
		protected void onPostExecute(Integer result) {
			KinLog.i(TAG, "Enter SendRegIdTask onPostExecute" );
			if(result == 0) {
				getDiscoveryServiceInst().createUploadContactsTask();
				getDiscoveryServiceInst().mUploadContactsTask.execute(new Void[0]); 
			} else {
				KinLog.i(TAG, "handleMessage : SendRegIdToServer response is false" );
				handleDiscoveryFailure("SEND_REGID_RETRY");
			}
			super.onPostExecute(result);
		}

	}
	/**
	 * Asks the contact endpoint about the single number passed as the first parameter. Unlike the
	 * other tasks, success here is a result of 1. Anything else schedules GET_CONTACT_RETRY with
	 * the number, which the msisdn field carries from doInBackground to onPostExecute.
	 */
	public class SendContactReqTask extends AsyncTask<String,Void,Integer> {
		String msisdn;
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(String... params) {
			Integer status = -1; 
			KinLog.i(TAG, "Enter SendContactReqTask doInBackground" );
			String contact = params[0];
			msisdn = contact;
			String newhttpGetUrl;
			KinLog.d(TAG,"Enter SendContactReqTask contact : " +contact);
			String httpGetUrl = configurationService.getString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","http://qa-server-1.discovery.vendor.example/discovery-server/1.0/contact?");
			if (httpGetUrl.endsWith("?"))
			{
				KinLog.i(TAG,"ProcessDiscovery begin with DEFAULT_GET_CONTACT_URL");
				newhttpGetUrl = httpGetUrl;
			}
			else 
			{
				newhttpGetUrl  = (useHttpsClient()?"https://":"http://") + httpGetUrl;
				newhttpGetUrl  += "/discovery-server/1.0/contact?";
			}

			KinLog.d(TAG,"httpGetUrl is : "+newhttpGetUrl);

			try {
				status = HttpUtil.httpgetContactInfo(contact,newhttpGetUrl);

			} catch (ParserConfigurationException e) {
				status = -1;
				e.printStackTrace();
			} catch (SAXException e) {
				status = -1;
				e.printStackTrace();
			} catch (IOException e) {
				status  = -1;
				e.printStackTrace();
			}
			return status;
		}
		@Override
		protected void onPostExecute(Integer result) {
			KinLog.i(TAG, "Enter SendContactReqTask onPostExecute" );
			if(result == 1) {
				KinLog.i(TAG, "handleMessage : SendContactReq response is successful" );
			} else {
				KinLog.w(TAG, "handleMessage : SendContactReq response failed" );
				handleDiscoveryFailure("GET_CONTACT_RETRY",msisdn);
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Posts the pending added numbers. The JSON body and the cache size are captured together
	 * under the cache lock, so onPostExecute can tell whether numbers arrived during the upload.
	 */
	@SuppressWarnings("deprecation")
	public class UploadAddContactTask extends  AsyncTask<Void,Void,Integer> {
		Integer addedlistsize = 0;// To get total entries at time of processing

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			Integer status = -1; 
			KinLog.i(TAG, "Enter UploadAddContactTask doInBackground" );
			String contactsString;
			String returnString;
			synchronized (addedContactsCache) {
				contactsString = getContactUpdateAsJSonString(addedContactsCache);
				addedlistsize = addedContactsCache.size();
			}
			KinLog.d(TAG, " Enter uploadContactsUpdateToServer : " +contactsString); 

			String httpURL = configurationService.getString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "http://qa-server-1.discovery.vendor.example/discovery-server/1.0/contact?");
			String uploadURL;
			if (httpURL.endsWith("?"))
			{
				KinLog.i(TAG,"ProcessDiscovery begin with DEFAULT_UPLOAD_CONTACT_URL");
				uploadURL = httpURL;
			}
			else 
			{

				uploadURL  = (useHttpsClient()?"https://":"http://") + httpURL;
				uploadURL += "/discovery-server/1.0/contact?";
			}


			KinLog.d(TAG,"httpPutUrl is : "+uploadURL);
			HttpPost httpost=new HttpPost(uploadURL);

			StringEntity se = null;
			try {
				se = new StringEntity(contactsString);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpost.setEntity(se);
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");
			// Only a 200 reply with a readable body yields text; that sets status 0 and is passed
			// to updateSmartChatUsers. Other codes leave the body null and status -1, and
			// exceptions are logged.
			try
			{
				DefaultHttpClient client = HttpUtil.getHttpClient();
				if (client !=null)
				{
					HttpResponse responseIn = null;
					responseIn = client.execute(httpost, HttpUtil.getHttpContext(uploadURL));
					returnString = getResponseBodyAsString(responseIn);

					KinLog.i(TAG, "httpGet response status code " +responseIn.getStatusLine().toString()
							+ " received with status code "+responseIn.getStatusLine().getStatusCode());

					KinLog.d(TAG,"return string  in uploadContactsUpdateToServer : " +returnString); 
					if (returnString != null) {
						status = 0;
						updateSmartChatUsers(returnString);
					}
				}
			} catch (Exception ex) {
				KinLog.e(TAG,"Exception in uploadContactsUpdateToServer" + ex);
			}

			return status;

		}
		/**
		 * Returns the body only for status 200 with an entity; a read error also yields null.
		 */
		private String getResponseBodyAsString(HttpResponse responseArg) {

			String retStr = null;
			if (responseArg!=null && responseArg.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = responseArg.getEntity();                    
				if (entity != null) {
					try {
						InputStream valStream = entity.getContent();
						retStr =  convertStreamToString(valStream);                 
					} catch (Exception e) {
					}
				}
			}

			return retStr;
		}   

		/**
		 * The \A delimiter matches only at the start of input, so the whole stream comes back as
		 * one token; an empty stream gives an empty string.
		 */
		private String convertStreamToString(InputStream isArg) {
			Scanner s = new Scanner(isArg).useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		}   

		/**
		 * Success needs a 0 result and an unchanged cache size. Example: 3 numbers were sent and 1
		 * new number was merged meanwhile, so 4 against 3 keeps the cache and flag and schedules
		 * UPDATE_CONTACT_RETRY, leaving all 4 for handleUpdateContactRetry. Only on success are
		 * the flag, the cache and the persisted added-contacts string cleared.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			KinLog.i(TAG, "Enter UploadAddContactTask onPostExecute" );
			if(result == 0 && (addedlistsize == addedContactsCache.size())) 
			{
				addContactUpdateOngoing = false;
				synchronized (addedContactsCache) {
					if(addedContactsCache != null && !addedContactsCache.isEmpty()){
						addedContactsCache.clear();
					}
				}
				KinLog.i(TAG, "Enter UploadAddContactTask onPostExecute: Clearing the added contacts chache" );
				KinLog.i(TAG, "Added Contacts String in cache" + 
						configurationService.getString("DISCOVER_ADDED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null));
				//Remove the added contact list from persisitance storage
				configurationService.putString("DISCOVER_ADDED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null);
				configurationService.commit();
			}
			else {
				KinLog.w(TAG, "uploadContactsUpdateToServer Add Contact update failed " );
				handleDiscoveryFailure("UPDATE_CONTACT_RETRY");
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Sends the pending deleted numbers as a JSON body on an HTTP DELETE, capturing the body and
	 * cache size under the lock as UploadAddContactTask does. The reply is not applied to
	 * contacts. Any non-null 2xx body counts as success; BasicResponseHandler's exception for
	 * other statuses yields -1.
	 */
	@SuppressWarnings("deprecation")
	public class UploadDeleteContactTask extends AsyncTask <Void,Void,Integer> {
		Integer deletedlistsize = 0;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... params) {
			Integer status = -1; 
			KinLog.i(TAG, "Enter UploadDeleteContactTask doInBackground" );
			String contactsString;
			synchronized (deletedContactsCache) {
				contactsString = getContactUpdateAsJSonString(deletedContactsCache);
				deletedlistsize = deletedContactsCache.size();
			}
			KinLog.d(TAG, " Enter uploadDeleteContactsToServer" );
			longInfo(contactsString);
			/*
			 * Creating new request with capability to post string object(json)
			 */

			String httpDeleteUrl = configurationService.getString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "http://qa-server-1.discovery.vendor.example/discovery-server/1.0/contact?");
			String newhttpDeleteUrl;
			if (httpDeleteUrl.endsWith("?"))
			{
				KinLog.i(TAG,"ProcessDiscovery begin with DEFAULT_UPLOAD_CONTACT_URL");
				newhttpDeleteUrl = httpDeleteUrl;
			}
			else 
			{
				newhttpDeleteUrl  = (useHttpsClient()?"https://":"http://") + httpDeleteUrl;
				newhttpDeleteUrl += "/discovery-server/1.0/contact?";
			}
			KinLog.d(TAG,"httpDeleteUrl is : "+newhttpDeleteUrl);

			HttpDeleteWithBody httpdelete = new HttpDeleteWithBody(newhttpDeleteUrl);
			StringEntity se = null;
			try {
				se = new StringEntity(contactsString);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpdelete.setEntity(se);
			httpdelete.setHeader("Accept", "application/json");
			httpdelete.setHeader("Content-type", "application/json");

			String returnString=null;
			try{
				DefaultHttpClient client = HttpUtil.getHttpClient();
				if (client !=null)
				{
					BasicResponseHandler responseHandler = new BasicResponseHandler();
					KinLog.d(TAG, "UploadDeleteContactTask :Before sending the client.execute the newhttpDeleteUrl is " + newhttpDeleteUrl);
					returnString = client.execute(httpdelete, responseHandler,HttpUtil.getHttpContext(newhttpDeleteUrl));
					KinLog.d(TAG, "UploadDeleteContactTask :return string  in uploadDeleteContactsUpdateToServer: " +returnString); 
					if (returnString != null) {
						status = 0;
					}
					else
						status = -1;
				}
			}catch (Exception exx){

				KinLog.e(TAG, "Exception in uploadDeleteContactsUpdateToServer" + exx);
				status = -1;
			} 



			return status;
		}
		/**
		 * Same rule as the add task: the flag, the cache and the persisted deleted-contacts string
		 * are cleared only if the upload succeeded and no new number joined the cache meanwhile.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			KinLog.i(TAG, "Enter UploadDeleteContactTask onPostExecute" );
			if(result == 0 && (deletedlistsize == deletedContactsCache.size())) 
			{
				deleteContactUpdateOngoing = false;
				synchronized (deletedContactsCache) {
					if(deletedContactsCache != null && !deletedContactsCache.isEmpty()){
						deletedContactsCache.clear();
					}
				}
				KinLog.i(TAG, "Enter UploadAddContactTask onPostExecute: Clearing the deleted contacts chache" );
				KinLog.i(TAG, "Deleted Contacts String in cache" + 
						configurationService.getString("DISCOVER_DELETED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null));
				//Remove the deleted contact list from persisitance storage
				configurationService.putString("DISCOVER_DELETED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null);
				configurationService.commit();
			}
			else {
				KinLog.w(TAG, "uploadContactsDeleteToServer Delete Contact update failed " );
				handleDiscoveryFailure("UPDATE_CONTACT_RETRY");
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Schedules a retry broadcast 5 * 60 * 1000 = 300000 ms of elapsed realtime ahead, tagged with
	 * TOKEN; ELAPSED_REALTIME does not wake a sleeping device. Every call uses the same action and
	 * request code, so at most one such alarm is pending and a later failure replaces an earlier
	 * token. Nothing is scheduled without a stored context.
	 */
	public void handleDiscoveryFailure (String TOKEN) {
		KinLog.w(TAG, "handleDiscoveryFailure" );
		int nextAttempt = ( 5 * 60 * 1000);//default retry value 5 mins
		if (context != null) {
			//using AlarmManager to schedule the Intent for register retry          
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(retryPendingIntent);
			String intentStr = INTENT_FOR_DISC_RETRY;
			Intent retryIntent =  new Intent(intentStr);
			retryIntent.putExtra(EXTRA_TOKEN, TOKEN);
			retryPendingIntent = PendingIntent.getBroadcast(context,0 ,retryIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+ nextAttempt , retryPendingIntent);
		}
	}	

	/**
	 * Same scheduling as the one-argument version, plus the number as an extra; it shares the same
	 * pending alarm, so it too replaces any pending retry of another kind.
	 */
	public void handleDiscoveryFailure (String TOKEN,String msisdn) {
		KinLog.i(TAG, "handleDiscoveryFailure TOKEN: "+ TOKEN +" msisdn: "+msisdn);
		int nextAttempt = ( 5 * 60 * 1000);//default retry value 5 mins
		if (context != null) {
			//using AlarmManager to schedule the Intent for register retry          
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(retryPendingIntent);
			String intentStr = INTENT_FOR_DISC_RETRY;
			Intent retryIntent =  new Intent(intentStr);
			retryIntent.putExtra(EXTRA_TOKEN, TOKEN);
			retryIntent.putExtra("msisdn", msisdn);
			retryPendingIntent = PendingIntent.getBroadcast(context,0 ,retryIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+ nextAttempt , retryPendingIntent);
		}
	}	

	/**
	 * Arms a one-minute (60000 ms) broadcast for retrying the sender ID fetch, cancelling an
	 * earlier one with the same intent first; as a static method it takes the application context.
	 */
	public static void startAlarmForDiscRetry() {
		KinLog.i(TAG, "Enter startAlarmForDiscRetry" );
		long interval = 60000;
		Intent refreshintent = new Intent("com.selnevan.ello.ALARM_SENDER_ID_RETRY");
		if(NgnApplication.getContext() != null) {

			PendingIntent mAlarmSender = PendingIntent.getBroadcast(NgnApplication.getContext(),
					0, refreshintent,0);
			KinLog.d(TAG,"setAlarmTimer AlarmEvent for interval " +interval);
			AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mAlarmSender);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+interval, mAlarmSender);
		} else {
			KinLog.w(TAG,"Enter startAlarmForDiscRetry: NgnApplication.getContext() is null");
		}

	}
	// define the looper thread that hosts the discovery handler
	public class LooperThread extends Thread {
		/**
		 * Hosts mDiscHandler: prepares a looper, creates the handler on it, wakes the task waiting
		 * in StartAsyncTask, then runs the message loop. DISCOVERY_RETRY reruns StartDiscovery and
		 * DISCOVERY_SENDERID_RCVD starts the GCM service, both on this thread; DISCOVERY_FAIL only
		 * logs.
		 */
		@Override
		public void run() {
			Looper.prepare();
			mDiscHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					KinLog.d(TAG,"Disc handler called : msg.what : " +msg.what);
					switch(msg.what) {
					case DISCOVERY_FAIL:
						KinLog.w(TAG, "handleMessage : DISCOVERY_FAIL, Giving up after max attempts");
						break;
					case DISCOVERY_RETRY:
						KinLog.i(TAG, "handleMessage : DISCOVERY_RETRY");
						StartDiscovery();
						break;
					case DISCOVERY_SENDERID_RCVD:
						KinLog.i(TAG, "handleMessage : DISCOVERY_SENDERID_RCVD");
						if(CommonUtilities.SENDER_ID != null) {
							KinLog.i(TAG, "Starting the GCM Service " );
							startGCMService();
						}
						break;
					default: 
						super.handleMessage(msg);
					}			
				}
			};
			// The notify must follow the handler assignment, so the waiting task finds a non-null
			// mDiscHandler when it wakes.
			synchronized (ServiceDiscovery.this) {
				ServiceDiscovery.this.notifyAll();
			}
			Looper.loop();
		}
	}
	
	/**
	 * Posts DISCOVERY_RETRY so StartDiscovery runs again on the looper thread; mDiscHandler must
	 * already exist, which holds once StartDiscovery has started LooperThread.
	 */
	public void DiscRetryAlarmHandler() {
		KinLog.i(TAG, "Enter DiscRetryAlarmHandler" );
		mDiscHandler.sendMessage(
				  mDiscHandler.obtainMessage(DISCOVERY_RETRY));
	}

	public void startDiscRetry(Context context) {
		KinLog.i(TAG, "Enter startDiscRetry" );
	}

	/**
	 * Logs long text in 4000-character pieces by recursion; a 9000-character string logs 4000,
	 * then 4000, then 1000 characters.
	 */
	public static void longInfo(String str) {
		if(str.length() > 4000) {
			KinLog.d("TAG", str.substring(0, 4000));
			longInfo(str.substring(4000));
		} else
			KinLog.d("TAG", str);
	}

	/**
	 * Listener for contact loading. It records whether loading finished and calls StartDiscovery
	 * only when activation is stored as done and the discovery feature is supported;
	 * StartDiscovery still does nothing if loading did not finish.
	 */
	public class LoadContactCallBack implements OnLoadContactListener {

		
		@Override
		public void onLoadContactFinished(boolean loadContactFinished) {
			
			ServiceDiscovery.this.loadContactFinished = loadContactFinished;
			boolean activationStatus= configurationService.getBoolean("ACTIVATION_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
			KinLog.v(TAG, "onLoadContactFinished activationStatus =  " + activationStatus);
			if(activationStatus && FeaturesUtil.isDiscoveryFeatureSupported()) {
				StartDiscovery();
			} else {
				KinLog.i(TAG, "onLoadContactFinished disovery not supported hence exit");
			}

		}


	}
	
}
