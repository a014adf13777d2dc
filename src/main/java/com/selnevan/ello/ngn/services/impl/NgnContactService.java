/*
 * Keeps an in-memory cache of the device's phone contacts, read from the Android contacts
 * provider, and keeps it current as the address book changes. load() runs a full read on its own
 * background looper. start() registers a content observer on a separate looper thread; each change
 * notice restarts a 5-second timer on a third looper, and when the timer fires a delta pass
 * re-reads everything, diffs it against the cache and broadcasts what changed. Both kinds of pass
 * write the same shared state, mContacts, mContactMap and mNumberContactMap, whose contents are
 * changed and read under a lock on each object. The updateInProgress flag is read and written
 * under the instance lock. A timer that fires during a pass is deferred to one follow-up pass, and
 * stop() waits until the running pass ends.
 */
package com.selnevan.ello.ngn.services.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ContactCallbackFunc;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnContactService;
import com.selnevan.ello.ngn.utils.NgnCallbackFunc;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnListUtils;
import com.selnevan.ello.ngn.utils.NgnObservableList;
import com.selnevan.ello.ngn.utils.NgnPredicate;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.doubango.tinyWRAP.SipUri;

/**
 * Three looper threads are involved: the observer thread created in start(), the change thread
 * that runs delta passes, and the load thread created by each load() call. The synchronized
 * methods share the instance lock with the blocks in both handlers that set updateInProgress.
 */
public class NgnContactService implements INgnContactService
{
	private static final String TAG = "SmartChat:NgnContactService";
	/**
	 * The what code of the message that starts a delta pass. The timer message uses 1001 and the
	 * full-load message uses 1002, both written as literals.
	 */
	private static final int CONTACT_UPDATE = 100;

    public final static String PARAM_ARG_CONTACT = "NgnContact";

    /**
     * Static, so a refused stop() is remembered at class level. endUpdatePass reads it when the
     * running pass ends, calls stop() and clears it.
     */
    private static boolean isBlockServiceStop = false;

    protected NgnObservableList<NgnContact> mContacts;
    /**
     * Maps each phone number to the ids of the contacts that have it. loadNewContacts builds a new
     * map on the side and copies it into this one under the map's lock, so readers holding that
     * lock see the old or the new contents, not a half-built map.
     */
    protected HashMap<NgnPhoneNumber, List<Integer>> mNumberContactMap;
    private Looper mLoadChangeLooper;
    /**
     * True while a delta or full-load pass is running. It is set under the instance lock at the
     * start of each pass and cleared by endUpdatePass; triggerDeltaCalc and stop() read it under
     * the same lock to defer their work.
     */
    protected volatile boolean updateInProgress = false;
    /**
     * Set by triggerDeltaCalc when the timer fires during a pass; cleared by endUpdatePass and by
     * stop().
     */
    protected boolean isReceivedUpdate = false;
    /**
     * Set at the start of a full load and cleared inside loadNewContacts once the read ends,
     * whether it succeeded or failed.
     */
    protected volatile boolean mLoading;
    /**
     * Records whether the latest loadNewContacts read completed without an exception; the change
     * handler uses it to decide whether to diff the result.
     */
    protected volatile boolean mReady;
    
    private NgnCallbackFunc<Object>mOnBeginLoadCallback;
    private NgnCallbackFunc<String>mOnNewPhoneNumberCallback;
    private NgnCallbackFunc<Object>mOnEndLoadCallback;
    /**
     * Receives the sets of phone numbers added to and removed from the cache after each delta
     * pass, with 1 for added and 0 for removed.
     */
    private ContactCallbackFunc mOnContactUpdateCallback = null;
    /**
     * Contact id to contact for the current cache. It is created together with mContacts by
     * getObservableContacts and dropped by stop() and releaseObservableContacts, which is why
     * getContactById checks it for null.
     */
    private HashMap<Integer, NgnContact> mContactMap = null;
    
    private LoadChangeHandler mLoadChangeHandler = null;
    private LoadContactsHandler mLoadContactsHandler = null;
    
    /**
     * Registered by start() on the phone table that loadNewContacts queries; its notices go to
     * schedule(). start() creates a new observer only when both this field and its looper are
     * null.
     */
    protected ContentObserver mLocalContactObserver;
    /**
     * Looper of the thread that owns the observer's handler; stop() quits it, which ends that
     * thread's loop.
     */
    protected Looper mLocalContactObserverLooper;
    
    private Looper mLoadContactsLooper = null;
    /**
     * True while a 1001 timer message is pending, so that stop() knows to remove it.
     */
    protected boolean contactUpdateTimerRunning = false;
    
    /**
     * Quiet period, in milliseconds, that schedule() waits after the last change notice before
     * asking for a delta pass.
     */
    private static final Long RESCHEDULE_INTERVAL = 5000L;
    /**
     * Predicate that matches a contact by id; a null contact never matches.
     */
    static class ContactFilterById implements NgnPredicate<NgnContact>
    {
    	private final int mId;
    	
    	ContactFilterById(int id){
    		mId = id;
    	}
    	
		@Override
    	public boolean apply(NgnContact contact) {
    		return (contact != null && contact.getId() == mId);
    	}
	}
	
	/**
	 * Runs on the change thread started in start(). The 1001 timer message only asks
	 * triggerDeltaCalc whether a pass may start, while CONTACT_UPDATE runs the delta pass itself.
	 * Since all these messages share one thread, two delta passes cannot run at once.
	 */
	class LoadChangeHandler extends Handler
	{
		/**
		 * Binds to the mLoadChangeLooper field rather than to the argument; start() assigns that
		 * field right before constructing the handler, so both name the same looper.
		 */
		public LoadChangeHandler(Looper mLoadChangerLooper)
		{
			super(mLoadChangeLooper);
		}
		@Override
		public void handleMessage(Message msg)
		{
			KinLog.i(TAG,"CONTACTS MODIFY  : LoadChangeHandler = " + msg.what);
			// The timer message has been delivered, so its flag is cleared before anything else;
			// stop() has nothing left to remove.
			if(msg.what==1001){
				contactUpdateTimerRunning = false;
				triggerDeltaCalc();
			} else {
				// Checking the looper and raising updateInProgress under the instance lock pairs
				// with stop(). A message delivered after stop() nulled the looper ends here, and a
				// pass that gets past this point makes a later stop() defer until endUpdatePass.
				synchronized (NgnContactService.this) {
					if (mLoadChangeLooper == null) {
						return;
					}
					updateInProgress = true;
				}
				KinLog.i(TAG,"CONTACTS MODIFY  : start delta calc = " + msg.what);	
				// Re-reads the whole address book; the diff against the cached contacts happens in
				// handleDatabaseUpdate.
				List<NgnContact> newContactsCopy = loadNewContacts();
				// mReady is false when the query failed; the cache is then kept as it is.
				if (mReady) {
					handleDatabaseUpdate(newContactsCopy);
				}
				KinLog.i(TAG,"CONTACTS MODIFY  : end delta calc + db update = " + msg.what);	
				// Runs even when the read failed, so the messaging service is asked to refresh
				// conversations after every delta pass.
				NgnEngine.getInstance().getIxvoliaMessagingService().scheduleConversationChange();
				// Must come last: it releases updateInProgress and may start the queued follow-up
				// pass or carry out a deferred stop().
				endUpdatePass();
			}
		}
	}
	
	/**
	 * Ends a delta or load pass. A stop() refused during the pass is carried out here, after the
	 * flag is cleared. It takes priority over a pending update, and stop() also clears
	 * isReceivedUpdate. Changes that arrived during the pass cause exactly one more delta pass,
	 * however many there were.
	 */
	private synchronized void endUpdatePass() {
		updateInProgress = false;
		if(isBlockServiceStop==true){
			KinLog.i(TAG,"Service stop was blocked earlier due to Contact Cache update. Now stopping the service");
			stop();
			isBlockServiceStop=false;
		} else if (isReceivedUpdate){
			KinLog.i(TAG,"CONTACTS MODIFY  : Received update while contacts update was in progress");
			isReceivedUpdate = false;
			mLoadChangeHandler.sendEmptyMessage(CONTACT_UPDATE);
		}
	}

	/**
	 * Runs the full load on the thread created by load(). The constructor binds to
	 * mLoadContactsLooper, which load() assigns just before creating the handler.
	 */
	class LoadContactsHandler extends Handler {
		
		public LoadContactsHandler(){
			super(mLoadContactsLooper);
		}
		@Override
		public void handleMessage(Message msg)
		{
			KinLog.i(TAG,"CONTACTS LOADED  : LoadContactsHandler = " + msg.what);
			// Only the 1002 message starts a load; other codes are ignored.
			if(msg.what==1002)
			{
				// Same guard as in the change handler. If stop() has already quit and nulled the
				// load looper, the pass is skipped; otherwise updateInProgress is raised before
				// stop() can see it clear.
				synchronized (NgnContactService.this) {
					if (mLoadContactsLooper == null) {
						return;
					}
					updateInProgress = true;
				}
				loadContactsOnBackgroundThread();
				endUpdatePass();
			}
		}
	}
	
	/**
	 * Sets up change tracking: the number index, the change thread and its handler, and the
	 * observer thread. It reads no contacts itself; load() does that. A second call creates
	 * another change thread and replaces mLoadChangeHandler, while an existing observer is kept.
	 */
	@Override
	public boolean start()
	{
		KinLog.i(TAG,"starting...");
	
		if(mNumberContactMap == null){
			// create if null
			mNumberContactMap = getNumberContactMap();
		}

		// Background-priority thread whose looper serves LoadChangeHandler. getLooper() blocks
		// until the thread has created its looper, so the field is set before the handler is
		// built.
		HandlerThread thread = new HandlerThread("SmartChat:NgnContactService",
				  Process.THREAD_PRIORITY_BACKGROUND);
				thread.start();
				mLoadChangeLooper = thread.getLooper();
		
		mLoadChangeHandler = new LoadChangeHandler(mLoadChangeLooper);
		// Both fields are set by the observer thread and cleared by stop(), so a start() after a
		// stop() registers a fresh observer.
		if((mLocalContactObserver == null) && (mLocalContactObserverLooper == null)){
			new Thread(new Runnable() {
		        @Override
		        public void run() {
		        	KinLog.i(TAG, "Observer Looper enter()");
		        	// Gives this plain thread its own looper, so the Handler created next, and the
		        	// observer bound to it, deliver their callbacks here rather than on the
		        	// caller's thread.
		        	Looper.prepare(); 
		        	
		        	mLocalContactObserverLooper = Looper.myLooper();
		        	final Handler handler = new Handler();
		        	// The observer is created and registered from inside the loop, once
		        	// Looper.loop() has begun processing messages.
		        	handler.post(new Runnable()
		        	{
		        		public void run()
		        		{
		        			mLocalContactObserver = new ContentObserver(handler){
		        				@Override
		        				public void onChange(boolean selfChange) {
		        					super.onChange(selfChange);
		        					KinLog.d(TAG, "CONTACTS MODIFY  : Intent recieved @ " + System.currentTimeMillis());
		        					// Each notice only restarts the quiet-period timer; no
		        					// contacts are read on this thread.
		        					schedule();
		        				}
		        			};
		        			NgnApplication.getContext().getContentResolver().registerContentObserver(Phone.CONTENT_URI, false, mLocalContactObserver); 
		        		}
		        	});   
		        	// Blocks until stop() quits this looper; the log line after it runs as the
		        	// thread ends.
		        	Looper.loop();
		        	KinLog.i(TAG, "CONTACTS MODIFY  : Observer Looper exit()");
		        	
		        }
		    }).start();
		}
		// The cached list is fetched through the engine's contact service rather than created
		// here.
		mContacts = NgnEngine.getInstance().getContactService().getObservableContacts();
		return true;
	}

	/**
	 * Lazily creates the index, so callers get a map even after stop() nulled the field.
	 * loadNewContacts replaces the map's contents rather than the reference, so a map obtained
	 * earlier stays current.
	 */
	@Override
	public HashMap<NgnPhoneNumber, List<Integer> > getNumberContactMap() {
		if(mNumberContactMap == null){
			mNumberContactMap = new HashMap<NgnPhoneNumber, List<Integer>>();
		}
		return mNumberContactMap;	
	}

	/**
	 * Reads every phone row from the contacts provider and builds a fresh list with one contact
	 * per contact id, each carrying all its numbers. A second query then fills in the structured
	 * name parts. As a side effect the number index is replaced. On success mReady becomes true
	 * and on any exception false; the returned list is filled only after both queries and the
	 * index swap succeed.
	 */
	public List<NgnContact> loadNewContacts() {
		Long t1 = System.currentTimeMillis();
		KinLog.d(TAG, "CONTACTS MODIFY  : loadNewContacts enter @ " + t1);
		Cursor managedCursor = null;
		Cursor displayDetailCursor = null;
		Context ctxt = NgnApplication.getContext();
		List<NgnContact> contactsCopy = new ArrayList<NgnContact>();
		// Contacts keyed by contact id; several phone rows of one contact merge into one entry
		// here.
		HashMap<Integer, NgnContact> contactMap = new HashMap<Integer, NgnContact>();
	    // Raw contact id to contact id. The structured-name rows are keyed by raw contact, and
	    // this map attaches them to the right merged contact.
	    HashMap<Integer, Integer> contactIdRawIdMap = new HashMap<Integer, Integer>();
		// Built on the side and swapped into mNumberContactMap at the end, so readers that lock
		// the shared map do not see a partial index.
		HashMap<NgnPhoneNumber, List<Integer>> tempNumberContactMap = new HashMap<NgnPhoneNumber, List<Integer>>();
	    
		// Called on the thread doing the read, with this service as the argument.
		if(mOnBeginLoadCallback != null){
			mOnBeginLoadCallback.callback(this);
		}

		try {
			final Resources res = NgnApplication.getContext().getResources();

			{
				// From JellyBean on, the provider's normalized number is also read and stored with
				// each number. The other branch does the same work without it.
				if(UIUtils.hasJellyBean())
				{
					String[] projectionContacts = {                    
							android.provider.ContactsContract.Data._ID,                   
							android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
							android.provider.ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
							android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
							android.provider.ContactsContract.CommonDataKinds.Phone.LABEL,        
							android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							android.provider.ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
							android.provider.ContactsContract.CommonDataKinds.Phone.STARRED,
							android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
					};

					// No selection or sort order: every phone row of every contact is returned, in
					// the provider's order.
					managedCursor = ctxt.getContentResolver().query(Phone.CONTENT_URI,
							projectionContacts, 
							null, 
							null, 
							null);

					// A null or empty cursor leaves contactMap empty. The later steps then install
					// an empty index and return an empty list with mReady true.
					if(managedCursor != null && managedCursor.getCount()>0){
						KinLog.d(TAG, "managedCursor.getCount() > 0" + managedCursor.getCount());

						int indexPhoneContactId = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
						int indexRawConId = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
						int indexPhoneType = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE);
						int indexPhoneLabel = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.LABEL);
						int indexPhoneNumber = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER);
						int indexE164Number = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
						int indexPhonePhotoId = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
						int indexFavorite= managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.STARRED);
						int indexContactDisplayName=managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

						// One iteration per phone row. A contact with three numbers is visited
						// three times and merged through contactMap.
						for (managedCursor.moveToFirst(); !managedCursor.isAfterLast(); managedCursor.moveToNext()) {

							final int id = managedCursor.getInt(indexPhoneContactId);
							final int rawConId = managedCursor.getInt(indexRawConId);
							final int type = managedCursor.getInt(indexPhoneType);
							String label = managedCursor.getString(indexPhoneLabel);
							String phoneNumber = managedCursor.getString(indexPhoneNumber);
							String _E164Number = managedCursor.getString(indexE164Number);
							int photoId = managedCursor.getInt(indexPhonePhotoId);
							int favorite=managedCursor.getInt(indexFavorite);




							String displayName;
							UIUtils utilObj = new UIUtils();
							// A row is skipped entirely when its number is null or fails
							// UIUtils.isPhoneNumber. Such a row adds no contact, no index entry
							// and no raw id mapping.
							if(phoneNumber != null && utilObj.isPhoneNumber(phoneNumber) == true){
								// An empty custom label is replaced by the localized name of the
								// phone type, taken from the platform's type-label resource.
								if(NgnStringUtils.isNullOrEmpty(label)){
									final int resId = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
									label = res.getString(resId);
								}
								NgnContact contact = null;
								// The first row of a contact id creates the contact; later rows
								// only add numbers to it.
								contact=contactMap.get(id);

								if(contact == null){
									// The values -1, -2 and the text Private Number are kept as
									// they are and get fixed display names. Any other number is
									// normalized before it is stored and indexed.
									if(phoneNumber.equals("-1")){
										displayName = "Unknown Number";
								} else if (phoneNumber.equals("-2") || phoneNumber.equals("Private Number")) {
									displayName = "Private Number";
								} else {
									phoneNumber = ProviderUtil.getNormalizedNumber(phoneNumber);
									displayName=managedCursor.getString(indexContactDisplayName);
								}

								// The display name and photo come from the first usable row of the
								// contact; later rows do not change them.
								contact = newContact(id, displayName);
								if(photoId != 0){
									contact.setPhotoId(photoId);
								}
								KinLog.v(TAG, "displayName : " +displayName);
							} else {
								if(!phoneNumber.equals("-1") && !phoneNumber.equals("-2") && !phoneNumber.equals("Private Number")){
									phoneNumber = ProviderUtil.getNormalizedNumber(phoneNumber);
								}
							}
							// The number is stored on the contact with its local phone type, the
							// provider's normalized number and the label.
							contact.addPhoneNumberWithE164Number(NgnPhoneNumber.fromAndroid2LocalType(type), phoneNumber, _E164Number, label);
							// The index key pairs the stored number with the provider's normalized
							// number, so lookups match on whatever NgnPhoneNumber.equals compares.
							NgnPhoneNumber num = new NgnPhoneNumber(phoneNumber, _E164Number);
							List<Integer> contactIdList = tempNumberContactMap.get(num);
							if(contactIdList == null){
								contactIdList = new ArrayList<Integer>();
							}
							// An id is appended once per row. A contact that lists the same number
							// twice therefore has its id twice in that entry, and two contacts
							// sharing a number both appear.
							contactIdList.add(id);
							tempNumberContactMap.put(num, contactIdList);
							
							if(mOnNewPhoneNumberCallback != null)
							{
								mOnNewPhoneNumberCallback.callback(phoneNumber);
							}
							// Favorite is written again for each row of the contact, so the value
							// from the last row is kept.
							contact.setFavorite(favorite);
							contactMap.put(id, contact);
							KinLog.v(TAG, "id : " +id+" rawConId : " +rawConId + " displayName : "+contact.getDisplayNameByOrder());
							// Several raw contacts can point to the same contact id. Each raw id
							// is recorded so that its name row can be found below.
							contactIdRawIdMap.put(rawConId, id);
							
							} else {
								KinLog.v(TAG, "phoneNumber : " +phoneNumber + " not added");
							}
						}
					}
				}
				else
				{
					// Before JellyBean the normalized-number column is not requested, so numbers
					// are stored and indexed by their text alone.
					String[] projectionContacts = {                    
							android.provider.ContactsContract.Data._ID,                   
							android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
							android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
							android.provider.ContactsContract.CommonDataKinds.Phone.LABEL,        
							android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							android.provider.ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
							android.provider.ContactsContract.CommonDataKinds.Phone.STARRED,
							android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
					};

					managedCursor = ctxt.getContentResolver().query(Phone.CONTENT_URI,
							projectionContacts, 
							null, 
							null, 
							null);

					if(managedCursor != null && managedCursor.getCount()>0){
						KinLog.d(TAG, "managedCursor.getCount() > 0" + managedCursor.getCount());

						int indexPhoneContactId = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
						int indexRawConId = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
						int indexPhoneType = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE);
						int indexPhoneLabel = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.LABEL);
						int indexPhoneNumber = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER);
						int indexPhonePhotoId = managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
						int indexFavorite= managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.STARRED);
						int indexContactDisplayName=managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

						for (managedCursor.moveToFirst(); !managedCursor.isAfterLast(); managedCursor.moveToNext()) {

							final int id = managedCursor.getInt(indexPhoneContactId);
							final int rawConId = managedCursor.getInt(indexRawConId);
							final int type = managedCursor.getInt(indexPhoneType);
							String label = managedCursor.getString(indexPhoneLabel);
							String phoneNumber = managedCursor.getString(indexPhoneNumber);
							int photoId = managedCursor.getInt(indexPhonePhotoId);
							int favorite=managedCursor.getInt(indexFavorite);




							String displayName;
							UIUtils utilObj = new UIUtils();
							if(phoneNumber != null && utilObj.isPhoneNumber(phoneNumber) == true){
								KinLog.v(TAG, "phoneNumber : " +phoneNumber);

								if(NgnStringUtils.isNullOrEmpty(label)){
									final int resId = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
									label = res.getString(resId);
								}

								NgnContact contact = null;
								contact=contactMap.get(id);

								if(contact == null){
									if(phoneNumber.equals("-1")){
										displayName = "Unknown Number";
									} else if (phoneNumber.equals("-2") || phoneNumber.equals("Private Number")) {
										displayName = "Private Number";
									} else {
										phoneNumber = ProviderUtil.getNormalizedNumber(phoneNumber);
										displayName=managedCursor.getString(indexContactDisplayName);
									}

									contact = newContact(id, displayName);
									if(photoId != 0){
										contact.setPhotoId(photoId);
									}
									KinLog.v(TAG, "displayName : " +displayName);
								} else {
									if(!phoneNumber.equals("-1") && !phoneNumber.equals("-2") && !phoneNumber.equals("Private Number")){
										phoneNumber = ProviderUtil.getNormalizedNumber(phoneNumber);
									}
								}
								contact.addPhoneNumber(NgnPhoneNumber.fromAndroid2LocalType(type), phoneNumber, label);
								// The key has no normalized number, unlike the key in the
								// JellyBean branch.
								NgnPhoneNumber num = new NgnPhoneNumber(phoneNumber);
								List<Integer> contactIdList = tempNumberContactMap.get(num);
								if(contactIdList == null){
									contactIdList = new ArrayList<Integer>();
								}
								contactIdList.add(id);
								tempNumberContactMap.put(num, contactIdList);
								if(mOnNewPhoneNumberCallback != null)
								{
									mOnNewPhoneNumberCallback.callback(phoneNumber);
								}
								contact.setFavorite(favorite);
								contactMap.put(id, contact);
								KinLog.v(TAG, "id : " +id+" rawConId : " +rawConId + " displayName : "+contact.getDisplayNameByOrder());
								contactIdRawIdMap.put(rawConId, id);
							} else {
								KinLog.v(TAG, "phoneNumber : " +phoneNumber + " not added");
							}
							
						}
					}
				}
			}

			KinLog.d(TAG, "contactMap.size() before update : " +contactMap.size());
			{
				// Second query: every structured-name data row, with all columns, one for each raw
				// contact that has a name.
				String whereName = android.provider.ContactsContract.Data.MIMETYPE + " = ?";
				String[] whereNameParams = new String[] { android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

				displayDetailCursor = ctxt.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI, 
						null, 
						whereName, 
						whereNameParams, 
						null);

				if(displayDetailCursor != null && displayDetailCursor.getCount()>0){
					KinLog.d(TAG, "displayDetailCursor.getCount() > 0" + displayDetailCursor.getCount());
					int indexRawContactId = displayDetailCursor.getColumnIndex(android.provider.ContactsContract.Data.RAW_CONTACT_ID);
					int indexDisplayName = displayDetailCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
					int indexContatPrefix= displayDetailCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.StructuredName.PREFIX);
					int indexContatFirstName= displayDetailCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
					int indexContatMiddleName= displayDetailCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
					int indexContatLastName= displayDetailCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
					int indexContatSuffix= displayDetailCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.StructuredName.SUFFIX);

					for (displayDetailCursor.moveToFirst(); !displayDetailCursor.isAfterLast(); displayDetailCursor.moveToNext()) {
						final int rawContactId = displayDetailCursor.getInt(indexRawContactId);
						String prefix = displayDetailCursor.getString(indexContatPrefix);
						String firstName= displayDetailCursor.getString(indexContatFirstName);
						String lastName= displayDetailCursor.getString(indexContatLastName);
						String middleName= displayDetailCursor.getString(indexContatMiddleName);
						String suffix= displayDetailCursor.getString(indexContatSuffix);
						String structureDisplayName= displayDetailCursor.getString(indexDisplayName);
						// A row is skipped when all five name parts hold the literal text null, in
						// any letter case. A row with real null values still passes and sets those
						// parts to null.
						if(prefix != null && prefix.equalsIgnoreCase("null") && firstName != null && firstName.equalsIgnoreCase("null") && lastName != null && lastName.equalsIgnoreCase("null") && middleName != null && middleName.equalsIgnoreCase("null") && suffix != null && suffix.equalsIgnoreCase("null"))
						{
							// continue with the next iteration
							KinLog.v(TAG, "display entry is null. Continue the loop");
						} else {

							// Name rows of raw contacts that had no usable phone row are dropped
							// here, since those raw ids never entered contactIdRawIdMap. If a
							// contact has several raw contacts with names, the row read last sets
							// its name parts.
							if(contactIdRawIdMap.get(rawContactId) != null){
								int contactId = contactIdRawIdMap.get(rawContactId);
								NgnContact tempContact = contactMap.get(contactId);
								KinLog.v(TAG, "contactId : " +contactId+" rawContactId : " +rawContactId + " prefix : "+prefix+" firstName : "+firstName+" middleName : "+middleName+" lastName : " +lastName + " suffix : "+suffix+" structureDisplayName : "+structureDisplayName);

								if(tempContact != null){
									tempContact.setPrefix(prefix);
									tempContact.setFirstName(firstName);
									tempContact.setMiddleName(middleName);
									tempContact.setLastName(lastName);
									tempContact.setSuffix(suffix);

									contactMap.put(contactId, tempContact);
								}
							}
						}
					}

				} else {
					KinLog.d(TAG, "displayDetailCursor.getCount() less than 0");
				}
			}
			KinLog.d(TAG, "contactMap.size() after update : " +contactMap.size());

			// Locking the shared map around both calls makes the clear and the refill a single
			// step for readers such as getContactListByNumber and getDisplayName.
			synchronized (mNumberContactMap) {
				mNumberContactMap.clear();
				mNumberContactMap.putAll(tempNumberContactMap);
			}
			// The result follows HashMap iteration order, not the provider's order.
			for(Integer contactId :contactMap.keySet()){
				NgnContact contact = contactMap.get(contactId);
				contactsCopy.add(contact);
			}

			// mLoading drops here rather than in loadContactsOnBackgroundThread, so it is already
			// false before the cache itself is replaced.
			mLoading = false;
			mReady = true;

		} catch (SQLiteException ex){
			KinLog.e(TAG, "SQLiteException : " + ex);
			ex.printStackTrace();
			mLoading = false;
			mReady = false;
		}
		catch(Exception e)
		{
			KinLog.e(TAG, "Exception : "+e.toString());
			e.printStackTrace();
			mLoading = false;
			mReady = false;
		}
		finally
		{
			// Both cursors are closed on every path, including when the second query fails.
			if (displayDetailCursor != null){
				displayDetailCursor.close();
			}
			if (managedCursor != null){
				managedCursor.close();
			}
		}
		Long t2 = System.currentTimeMillis();
		KinLog.d(TAG, "CONTACTS MODIFY  : loadNewContacts exit @ " + t2);
		KinLog.d(TAG,"CONTACTS MODIFY  : Total time in method loadNewContacts = " + (t2-t1));

		return contactsCopy;
	}

	/**
	 * Diffs a freshly read contact list against the cache and then replaces the cache with it. The
	 * contact id decides whether a contact is new, kept or gone. For a kept contact, its favorite
	 * flag, display name and set of numbers are compared. Collected changes go first to the
	 * contact update callback and then out as one ACTION_CONTACT_UPDATE broadcast.
	 */
	private void handleDatabaseUpdate(List<NgnContact> mUpdatedContactList) {
		long t1 = System.currentTimeMillis();
		KinLog.d(TAG, "CONTACTS MODIFY  : handleDatabaseUpdate enter @ " + t1);
		
		HashMap<Integer, NgnContact> contactMap = new HashMap<Integer, NgnContact>();
		
		List<NgnContact> addedContacts = new ArrayList<NgnContact>();
		List<Integer> deletedContactIds = new ArrayList<Integer>();
	    HashMap<Integer, ArrayList<NgnPhoneNumber>> contactIdaddedNumbersMap = new HashMap<Integer, ArrayList<NgnPhoneNumber>>();
	    HashMap<Integer, ArrayList<NgnPhoneNumber>> contactIdDeletedNumbersMap = new HashMap<Integer, ArrayList<NgnPhoneNumber>>();
	    HashMap<Integer, ArrayList<NgnPhoneNumber>> contactIdNumbersTypeMap = new HashMap<Integer, ArrayList<NgnPhoneNumber>>();
	    // The bundle keys are fixed, so when several contacts change, the bundle carries the
	    // values written for the contact handled last.
	    Bundle updatedContactsBundle = new Bundle();
	    // Stays null unless a display name changed; like the other bundle, it holds only the last
	    // such contact.
	    Bundle updatedDisplayNameBundle = null;
	    HashMap<Integer, Integer> conactIdFavoriteMap = new HashMap<Integer, Integer>();
	    HashMap<Integer, String> conactIdDisplayNameMap = new HashMap<Integer, String>();
	    KinLog.d(TAG,"Before deltas (Contact) : "+contactIdaddedNumbersMap.size()+" "+contactIdDeletedNumbersMap.size()+" "+conactIdFavoriteMap.size()+" "+contactIdNumbersTypeMap.size()+" "+addedContacts.size()+" "+deletedContactIds.size());
			// The mContacts lock is held for the whole diff and replacement, so
			// getContactByPhoneNumber and getContactsByNumber wait instead of reading a
			// half-updated list.
			synchronized (mContacts) {
				// Every cached contact starts out assumed gone. Each id found again in the new
				// list is struck off, and the ids left over form the deleted set.
				for(NgnContact contact : mContacts.getList()){
					deletedContactIds.add(contact.getId());
				}
				for(NgnContact newContact : mUpdatedContactList){
					ArrayList<NgnPhoneNumber> updatedNameContactList = null;
					boolean isNewContact = true;
					// The old state is read from mContactMap, which both passes replace together
					// with mContacts, so the two describe the same contacts.
					NgnContact oldContact = mContactMap.get(newContact.getId());
					if(oldContact != null){
						int contactId = newContact.getId();
						KinLog.d(TAG, "contactId : " +contactId);
						// The id is removed below by value, cast to Integer, so
						// List.remove(Object) is used rather than removal by index.
						isNewContact = false;
						// Check for contact id found in map
						deletedContactIds.remove((Integer)oldContact.getId());

						// Check for favorite
						if(oldContact.getFavorite() != newContact.getFavorite()){
							conactIdFavoriteMap.put(contactId, newContact.getFavorite());
						}

						// Null-aware comparison of the raw display names. It fires when exactly
						// one side is null, or when both are set and differ.
						if((oldContact.getDisplayName() != null && newContact.getDisplayName() == null) || (oldContact.getDisplayName() == null && newContact.getDisplayName() != null) || 
								(oldContact.getDisplayName() != null && !(oldContact.getDisplayName().equals(newContact.getDisplayName())))){
							String displayName;
							// The name sent out is the ordered display name, with an empty string
							// in place of null.
							if(newContact.getDisplayNameByOrder() == null){
								displayName= "";
							} else {
								displayName= newContact.getDisplayNameByOrder();
							}
							conactIdDisplayNameMap.put(contactId, displayName);
							// The bundle gets the contact's current number list, cast to ArrayList
							// so it can be stored as parcelables.
							updatedNameContactList = (ArrayList<NgnPhoneNumber>) newContact.getPhoneNumbers();
							updatedDisplayNameBundle = new Bundle();
							updatedDisplayNameBundle.putInt("contactId", contactId);
							updatedDisplayNameBundle.putParcelableArrayList("numberList", (ArrayList<? extends Parcelable>) updatedNameContactList);
						}

						// Check for add/delete number
						ArrayList<PhoneNumber> updateList = new ArrayList<PhoneNumber>();
						// PhoneNumber copies compare by number text and type only, so the
						// normalized number never decides whether a number counts as added or
						// removed.
						ArrayList<PhoneNumber> deleNumList = new ArrayList<PhoneNumber>();
						ArrayList<PhoneNumber> addedNumList = new ArrayList<PhoneNumber>();

						if(UIUtils.hasJellyBean())
						{
							for(NgnPhoneNumber num : oldContact.getPhoneNumbers()){
								PhoneNumber delePhNum = new PhoneNumber(num.getNumber(), num.getE164NumberStored(), num.getPhoneType());
								deleNumList.add(delePhNum);
							}

							for(NgnPhoneNumber num : newContact.getPhoneNumbers()){
								PhoneNumber addPhNum = new PhoneNumber(num.getNumber(), num.getE164NumberStored(), num.getPhoneType());
								addedNumList.add(addPhNum); 
							}

							// After this call addedNumList is left with the new numbers,
							// deleNumList with the removed ones, and updateList with the numbers
							// whose type changed; compareContacts has a worked case.
							compareContacts(addedNumList, deleNumList, updateList);

							if(addedNumList != null && addedNumList.size() > 0){
								KinLog.d(TAG,"Contact id : "+contactId+" has added numbers");

								ArrayList<NgnPhoneNumber> addedNumbers = new ArrayList<NgnPhoneNumber>();
								for(PhoneNumber num : addedNumList){
									NgnPhoneNumber ngnPhoneNum = new NgnPhoneNumber(num.phType, num.phNum, num.e164Num, null);
									addedNumbers.add(ngnPhoneNum);
									KinLog.d(TAG,"number : "+num.phNum+" type: "+num.phType);
								}
								contactIdaddedNumbersMap.put(contactId, addedNumbers);
								updatedContactsBundle.putParcelableArrayList("numberList", (ArrayList<? extends Parcelable>) addedNumbers);	
								updatedContactsBundle.putInt("contactId", newContact.getId());
							}

							// Removed numbers are recorded per contact, converted back to
							// NgnPhoneNumber with no label.
							if(deleNumList != null && deleNumList.size() > 0){
								ArrayList<NgnPhoneNumber> deletedNumbers = new ArrayList<NgnPhoneNumber>();
								for(PhoneNumber num : deleNumList){
									NgnPhoneNumber ngnPhoneNum = new NgnPhoneNumber(num.phType, num.phNum, num.e164Num, null);
									deletedNumbers.add(ngnPhoneNum);
								}
								contactIdDeletedNumbersMap.put(contactId, deletedNumbers);
								List<NgnPhoneNumber> phoneNuberList = (ArrayList<NgnPhoneNumber>) newContact.getPhoneNumbers();
								// Check for active cdv number contact
								for(NgnPhoneNumber number:phoneNuberList){
									// If any of the contact's current numbers is not from the
									// active CDV, the bundle's number list is set to null.
									if(!UIUtils.isNumberFromActiveCdv(number.getNumber())){
										updatedContactsBundle.putParcelableArrayList("numberList", null);
									}
								}

							}
							// For a type change, the contact's whole current number list is stored
							// and sent, not just the changed number.
							if(updateList != null && updateList.size() > 0){
								ArrayList<NgnPhoneNumber> updatedNumbers = (ArrayList<NgnPhoneNumber>) newContact.getPhoneNumbers();
								contactIdNumbersTypeMap.put(contactId, updatedNumbers);
								updatedContactsBundle.putParcelableArrayList("numberList", updatedNumbers);
								updatedContactsBundle.putInt("contactId", newContact.getId());
							}
						}
						else
						{
							// Same diff before JellyBean, with copies that carry no normalized
							// number.
							for(NgnPhoneNumber num : oldContact.getPhoneNumbers()){
								PhoneNumber delePhNum = new PhoneNumber(num.getNumber(), num.getPhoneType());
								deleNumList.add(delePhNum);
							}

							for(NgnPhoneNumber num : newContact.getPhoneNumbers()){
								PhoneNumber addPhNum = new PhoneNumber(num.getNumber(), num.getPhoneType());
								addedNumList.add(addPhNum);
							}

							compareContacts(addedNumList, deleNumList, updateList);

							if(addedNumList != null && addedNumList.size() > 0){
								KinLog.d(TAG,"Contact id : "+contactId+" has added numbers");

								ArrayList<NgnPhoneNumber> addedNumbers = new ArrayList<NgnPhoneNumber>();
								for(PhoneNumber num : addedNumList){
									NgnPhoneNumber ngnPhoneNum = new NgnPhoneNumber(num.phType, num.phNum, null);
									addedNumbers.add(ngnPhoneNum);
									KinLog.d(TAG,"number : "+num.phNum+" type: "+num.phType);
								}
								contactIdaddedNumbersMap.put(contactId, addedNumbers);
								updatedContactsBundle.putParcelableArrayList("numberList", (ArrayList<? extends Parcelable>) addedNumbers);	
								updatedContactsBundle.putInt("contactId", newContact.getId());
							}

							if(deleNumList != null && deleNumList.size() > 0){
								ArrayList<NgnPhoneNumber> deletedNumbers = new ArrayList<NgnPhoneNumber>();
								for(PhoneNumber num : deleNumList){
									NgnPhoneNumber ngnPhoneNum = new NgnPhoneNumber(num.phType, num.phNum, null);
									deletedNumbers.add(ngnPhoneNum);
								}
								contactIdDeletedNumbersMap.put(contactId, deletedNumbers);
								List<NgnPhoneNumber> phoneNuberList = (ArrayList<NgnPhoneNumber>) newContact.getPhoneNumbers();
								// Check for active cdv number contact
								for(NgnPhoneNumber number:phoneNuberList){
									if(!UIUtils.isNumberFromActiveCdv(number.getNumber())){
										updatedContactsBundle.putParcelableArrayList("numberList", null);
									}
								}

							}
							if(updateList != null && updateList.size() > 0){
								ArrayList<NgnPhoneNumber> updatedNumbers = (ArrayList<NgnPhoneNumber>) newContact.getPhoneNumbers();
								contactIdNumbersTypeMap.put(contactId, updatedNumbers);
								updatedContactsBundle.putParcelableArrayList("numberList", updatedNumbers);
								updatedContactsBundle.putInt("contactId", newContact.getId());
							}
						}

					}
					// A contact id missing from the old cache marks a new contact, and all its
					// numbers are reported as added.
					if(isNewContact){            
						ArrayList<NgnPhoneNumber> newlyAddedNumbers =(ArrayList<NgnPhoneNumber>) newContact.getPhoneNumbers();
						addedContacts.add(newContact);
						updatedContactsBundle.putParcelableArrayList("numberList", newlyAddedNumbers);
						updatedContactsBundle.putInt("contactId", newContact.getId());
					}
					// Every contact of the new list goes into the replacement map, changed or not.
					contactMap.put(newContact.getId(), newContact);
				}
				
				// The numbers added and removed go to the contact update callback (discovery),
				// read before mContactMap drops the removed contacts.
				if (mOnContactUpdateCallback != null) {
					// Type-only changes go into neither set, so the callback hears only about
					// numbers that appeared or disappeared.
					HashSet<NgnPhoneNumber> addedNumbers = new HashSet<NgnPhoneNumber>();
					HashSet<NgnPhoneNumber> deletedNumbers = new HashSet<NgnPhoneNumber>();
					for (NgnContact contact : addedContacts) {
						addedNumbers.addAll(contact.getPhoneNumbers());
					}
					for (ArrayList<NgnPhoneNumber> numbers : contactIdaddedNumbersMap.values()) {
						addedNumbers.addAll(numbers);
					}
					// Each deleted contact contributes every number it had in the old cache. This
					// works only because mContactMap has not yet been replaced.
					for (Integer contactId : deletedContactIds) {
						if (mContactMap.get(contactId) != null) {
							deletedNumbers.addAll(mContactMap.get(contactId).getPhoneNumbers());
						}
					}
					for (ArrayList<NgnPhoneNumber> numbers : contactIdDeletedNumbersMap.values()) {
						deletedNumbers.addAll(numbers);
					}
					// Additions are reported before removals, and an empty set is not reported at
					// all.
					if (!addedNumbers.isEmpty()) {
						mOnContactUpdateCallback.handleContactChange(addedNumbers, 1);
					}
					if (!deletedNumbers.isEmpty()) {
						mOnContactUpdateCallback.handleContactChange(deletedNumbers, 0);
					}
				}

				// The map is replaced only after the callback has read the removed contacts from
				// the old map.
				synchronized(mContactMap)
				{
					mContactMap.clear();
					mContactMap.putAll(contactMap);
				}
				
				// mContacts is emptied and refilled with the new list while its lock is still
				// held.
				mContacts.clear();
				mContacts.add(mUpdatedContactList);
			}
			
			KinLog.i(TAG, "Call handleUpdatedContacts");

            // If any of the six change sets has entries, the detailed broadcast goes out with both
            // bundles; the display-name bundle may be null.
            if(((contactIdaddedNumbersMap != null) && (contactIdaddedNumbersMap.size() > 0)) || ((contactIdDeletedNumbersMap != null) && (contactIdDeletedNumbersMap.size() > 0)) || ((conactIdFavoriteMap != null) && (conactIdFavoriteMap.size() > 0)) || ((conactIdDisplayNameMap != null) && (conactIdDisplayNameMap.size() > 0)) || ((addedContacts != null) && (addedContacts.size() > 0)) || ((deletedContactIds != null) && (deletedContactIds.size() > 0)))
            {
                KinLog.i(TAG, "Update cache for contact update");
                Intent intent = new Intent("com.selnevan.ello.ACTION_CONTACT_UPDATE");
                intent.putExtra("contact_update", updatedContactsBundle);
                intent.putExtra("display_name_update", updatedDisplayNameBundle);
                NgnApplication.getContext().sendBroadcast(intent);
            }
            else
            {
            	// When none of those sets has entries, the update is reported as a picture change.
            	KinLog.i(TAG, "Probably contact picture has changed");
            	Intent intent = new Intent("com.selnevan.ello.ACTION_CONTACT_UPDATE");
            	intent.putExtra("contact_picture", true);
            	NgnApplication.getContext().sendBroadcast(intent);
            }
            // Runs after either broadcast.
            IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, false);

			KinLog.d(TAG,"After deltas : "+contactIdaddedNumbersMap.size()+" "+contactIdDeletedNumbersMap.size()+" "+conactIdFavoriteMap.size()+" "+contactIdNumbersTypeMap.size()+" "+addedContacts.size()+" "+deletedContactIds.size());
			long t2 = System.currentTimeMillis();
			KinLog.i(TAG,"CONTACTS MODIFY  : Total time in method handleDatabaseUpdate = " + (t2-t1));
	}

	/**
	 * Tears down the observer, the timer and both loopers and drops the cached data. If a pass is
	 * running, it only records the request and returns false, and endUpdatePass calls it again
	 * when that pass ends. Being synchronized, it cannot interleave with the flag checks in the
	 * handlers, triggerDeltaCalc or endUpdatePass.
	 */
	@Override
	public synchronized boolean stop()
	{
		KinLog.i(TAG,"stopping...");
		if(updateInProgress == true) {
			KinLog.w(TAG,"OOPS... Contact Cache update is "
					+ "inProgress and trying to stop the service. Stop the service after Contact Cache update");
			isBlockServiceStop = true;
			return false;
		} else {
			// A pending 1001 timer is removed so it cannot fire into a handler whose looper is
			// about to quit.
			if(contactUpdateTimerRunning==true){
				mLoadChangeHandler.removeMessages(1001);
				contactUpdateTimerRunning=false;
			}
			// Errors while unregistering or quitting the observer are logged, so the rest of the
			// teardown still runs.
			try{
				if(mLocalContactObserver != null){
					NgnApplication.getContext().getContentResolver().unregisterContentObserver(mLocalContactObserver);
					mLocalContactObserver = null;
				}
				if(mLocalContactObserverLooper != null){
					mLocalContactObserverLooper.quit();
					mLocalContactObserverLooper = null;
				}
			} catch (Exception e){
				KinLog.e(TAG, "Exception : "+e.toString());
			}
			// With these dropped, getContactById returns null, and the next getObservableContacts
			// or getNumberContactMap call creates empty ones.
			mContacts = null;
			mContactMap = null;
			mNumberContactMap = null;
			mLoading = false;
			mReady = false;		
			updateInProgress = false;
			isReceivedUpdate = false;
			// Quitting the loopers ends their threads. Since the fields become null, a handler
			// that still gets a message skips its pass.
			if(mLoadChangeLooper != null){
				mLoadChangeLooper.quit();
				mLoadChangeLooper = null;
			}
			if(mLoadContactsLooper != null){
				mLoadContactsLooper.quit();
				mLoadContactsLooper = null;
			}
			mLoadChangeHandler = null;
			mLoadContactsHandler = null;
			return true;
		}
	}

	@Override
	public void setOnBeginLoadCallback(NgnCallbackFunc<Object>callback) {
		mOnBeginLoadCallback = callback;
	}

	@Override
	public void setOnNewPhoneNumberCallback(NgnCallbackFunc<String> callback) {
		mOnNewPhoneNumberCallback = callback;
	}

	@Override
	public void setOnEndLoadCallback(NgnCallbackFunc<Object> callback) {
		mOnEndLoadCallback = callback;
	}

	@Override
	public void setOnContactUpdateCallback(
			ContactCallbackFunc callback) {
		mOnContactUpdateCallback = callback;
	}
	
	/**
	 * Starts a full read of the address book on a new background thread and returns at once;
	 * loadContactsOnBackgroundThread installs the result. Each call creates another thread and
	 * replaces mLoadContactsLooper and mLoadContactsHandler.
	 */
	@Override
	public boolean load()
	{
		
		KinLog.i(TAG, "Enter load");
		HandlerThread thread = new HandlerThread("SmartChat:NgnContactService_LoadContacts",
		  Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mLoadContactsLooper = thread.getLooper();
		
		mLoadContactsHandler = new LoadContactsHandler();
		mLoadContactsHandler.removeMessages(1002);
		mLoadContactsHandler.sendEmptyMessage(1002);
		
		KinLog.i(TAG, "Exit load");
		return true;
		
	}

	/**
	 * Builds contacts from the app's own provider, skipping rows whose contact id is -1. Each
	 * contact gets the placeholder name dummy, which is also passed as the label of each of its
	 * numbers. The favorite flag comes from the first row of each contact.
	 */
	private HashMap<Integer, NgnContact> getStoredContactList(){
		KinLog.i(TAG, "Enter getStoredContactList");

		HashMap<Integer, NgnContact> storedContactList = new HashMap<Integer, NgnContact>();
		Cursor contactsCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.ALL_CONTACTS_URI, null, "contact_id != ?", new String[] {
			    "-1"
			}, null);

			try {
				if (contactsCursor != null && contactsCursor.getCount() > 0) {

					// On a fresh cursor moveToNext moves to the first row, so the loop visits
					// every row.
					while (contactsCursor.moveToNext()) {

						int contactId = contactsCursor.getInt(contactsCursor
								.getColumnIndex("contact_id"));
						
						String number = contactsCursor.getString(contactsCursor
								.getColumnIndex("number"));
						
						int type = contactsCursor.getInt(contactsCursor
								.getColumnIndex("type"));
						
						int favorite = contactsCursor.getInt(contactsCursor
								.getColumnIndex("favorite"));
						
						String displayName = "dummy";
						
						NgnContact contact = storedContactList.get(contactId);
						if (contact == null) {
							contact = newContact(contactId, displayName);
							contact.setFavorite(favorite);
						}

						contact.addPhoneNumber(NgnPhoneNumber.fromAndroid2LocalType(type), number, displayName);

						KinLog.v(TAG, "contactId : " +contactId);
						KinLog.v(TAG, "number : " +number);
						KinLog.v(TAG, "type : " +type);
						KinLog.v(TAG, "favorite : " +favorite);

						storedContactList.put(contactId, contact);
					}
				}
			} finally {
				if (contactsCursor != null) {
					contactsCursor.close();
				}
			}
			KinLog.i(TAG, "Exit getStoredContactList");
			return storedContactList;
	}
	
	/**
	 * Removes unchanged numbers from both input lists and moves type-only changes into updateList,
	 * leaving additions in addedNumList and removals in deleNumList. Matching uses
	 * PhoneNumber.equals. Example: with old [A mobile] and new [A home], the old entry is not in
	 * the new list but has the same text, so A home goes to updateList and both lists end empty.
	 * With old [A mobile] and new [A mobile, B mobile], A leaves both lists and B stays as added.
	 */
	private void compareContacts(ArrayList<PhoneNumber> addedNumList,ArrayList<PhoneNumber> deleNumList,ArrayList<PhoneNumber> updateList) {
		// Iterate over copies because the input lists are modified below
		List<PhoneNumber> newPhoneNumbers = new ArrayList<PhoneNumber>();
				List<PhoneNumber> oldPhoneNumbers = new ArrayList<PhoneNumber>();
						for(PhoneNumber ph : addedNumList){
							newPhoneNumbers.add(ph);
						}
						for(PhoneNumber ph : deleNumList){
							oldPhoneNumbers.add(ph);
						}
					for(PhoneNumber mNewNumber : newPhoneNumbers){
						KinLog.d(TAG,"New number: "+mNewNumber.phNum+" type: "+mNewNumber.phType);
						for(PhoneNumber mOldNumber : oldPhoneNumbers){
							KinLog.d(TAG,"Old number: "+mOldNumber.phNum+" type: "+mOldNumber.phType);
							// Skips new numbers that an earlier step of this call has already
							// removed.
							if(addedNumList.contains(mNewNumber)){
								if(addedNumList.contains(mOldNumber)){
									// If old contains in new as well then this is same entry. 
									addedNumList.remove(mOldNumber);
									deleNumList.remove(mOldNumber);
									break;
								} else {
									// The text matches but the types differ, since fully equal
									// entries were handled in the branch above.
									if(mOldNumber.phNum.equals(mNewNumber.phNum)){
										KinLog.d(TAG,"Type updated");
										updateList.add(mNewNumber);
										addedNumList.remove(mNewNumber);
										deleNumList.remove(mOldNumber);
										break;
									}
								}
							}
						}
						}
	}

	/**
	 * Sorts a snapshot of the cached list under the mContacts lock and stores the result in
	 * mSortedContactList. The field must be non-null on entry because it is used as a lock;
	 * getSortedContactList sets it first.
	 */
	public void updateSortedContactCacheForUI() {
		KinLog.i(TAG, "Enter updateContactCacheForUI");
		synchronized(mContacts) {
			List<NgnContact> contactList = mContacts.getList();
			KinLog.i(TAG, "updateContactCacheForUI contactList size" +mContacts.getList().size());
	        synchronized(mSortedContactList)
	        {
	        	mSortedContactList = UIUtils.getListSorted(contactList);
	        }
		}
		KinLog.d(TAG, "Exit updateContactCacheForUI");
	}
	
	private List<NgnContact> mSortedContactList;
	@Override
	public List<NgnContact> getSortedContactList() {
		
		// Replaced with an empty list on every call, so the lock used in
		// updateSortedContactCacheForUI exists; the sorted copy then takes its place.
		mSortedContactList = new ArrayList<NgnContact>();
		
		updateSortedContactCacheForUI();
		
		return mSortedContactList;
	}

	/**
	 * Keeps two pending lists of numbers in the configuration store, one for additions (changeType
	 * 1) and one for deletions (changeType 0), so that an add and a later delete of the same
	 * number cancel out. For each changed number the opposite list is checked first. A number
	 * found there is removed from it; otherwise the number is appended to its own list once.
	 * Example: stored additions 111,222 and a delete of 222 leave additions 111 and deletions
	 * unchanged.
	 */
	private void updateSharedPreferenceOnContactChange(HashSet<NgnPhoneNumber> contactListChanged,int changeType ) {
		List<String> newDeletedList = new ArrayList<String>();
		// getContactsAsArrayList returns fixed-size Arrays.asList views, so their items are copied
		// into ArrayLists before anything is added or removed.
		List<String> tmpDeletedList1 = getContactsAsArrayList(0);
		if (tmpDeletedList1 != null && !tmpDeletedList1.isEmpty()) {
			for (String mNewDeletedNGNContact : tmpDeletedList1) {
				newDeletedList.add(mNewDeletedNGNContact);
			}
		}
		List<String> newAddedList = new ArrayList<String>();
		List<String> tmpAddedList1 = getContactsAsArrayList(1);
		if (tmpAddedList1 != null && !tmpAddedList1.isEmpty()) {
			for (String mNewAddedNGNContact : tmpAddedList1) {
				newAddedList.add(mNewAddedNGNContact);
			}
		}
		// Added numbers: a pending deletion of the same number is cancelled instead of recording
		// an addition.
		if(changeType==1){
			for (NgnPhoneNumber mNewNgnContact : contactListChanged) {
				KinLog.i(TAG, "updateSharedPreferenceOnContactChange added number"+mNewNgnContact.getNumber());
				if(newDeletedList.size()!= 0 && newDeletedList.contains(mNewNgnContact.getNumber())){
					KinLog.i(TAG, "Removing from Deleted List"+mNewNgnContact.getNumber());
					newDeletedList.remove(mNewNgnContact.getNumber());
				} else {
					if(newAddedList.size()==0){
						newAddedList.add(mNewNgnContact.getNumber());
					} else {
						if(!newAddedList.contains(mNewNgnContact.getNumber())){
							newAddedList.add(mNewNgnContact.getNumber());
						}
					}
				}
			}
			if (!newDeletedList.isEmpty()) {
				String deletedContactsString = convertContactListToString(newDeletedList);
				if (deletedContactsString != null) {
					NgnEngine.getInstance().getConfigurationService()
					.putString("DISCOVER_DELETED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", deletedContactsString);
					NgnEngine.getInstance().getConfigurationService().commit();
					KinLog.i(TAG, "updateSharedPreferenceOnContactChange"
						      + "deletedContactsString="
						      + deletedContactsString);
				}
			}
			if (!newAddedList.isEmpty()) {
				String addedContactsString = convertContactListToString(newAddedList);
				if (addedContactsString != null) {
					NgnEngine.getInstance().getConfigurationService()
					.putString("DISCOVER_ADDED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", addedContactsString);
					NgnEngine.getInstance().getConfigurationService().commit();
					KinLog.i(TAG, "updateSharedPreferenceOnContactChange"
						      + "addedContactsString="+ addedContactsString);
				}
			}
		} else if(changeType==0){
			for (NgnPhoneNumber mNewNgnContact : contactListChanged) {
				KinLog.i(TAG, "updateSharedPreferenceOnContactChange deleted number"+mNewNgnContact.getNumber());
				if(newAddedList.size()!= 0 && newAddedList.contains(mNewNgnContact.getNumber())){
					KinLog.i(TAG, "Removing from Added List"+mNewNgnContact.getNumber());
					newAddedList.remove(mNewNgnContact.getNumber());
				} else {
					if(newDeletedList.size()==0){
						newDeletedList.add(mNewNgnContact.getNumber());
					} else {
						if(!newDeletedList.contains(mNewNgnContact.getNumber())){
							newDeletedList.add(mNewNgnContact.getNumber());
						}
					}
				}
			}
			// With changeType 0, a list that ends empty is written as null, clearing the stored
			// value.
			if (newDeletedList.size() != 0) {
				String deletedContactsString = convertContactListToString(newDeletedList);
				if (deletedContactsString != null) {
					NgnEngine.getInstance().getConfigurationService()
					.putString("DISCOVER_DELETED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", deletedContactsString);
					NgnEngine.getInstance().getConfigurationService().commit();
					KinLog.i(TAG, "updateSharedPreferenceOnContactChange"
						      + "deletedContactsString="
						      + deletedContactsString);
				}
			} else {
				NgnEngine.getInstance().getConfigurationService().putString("DISCOVER_DELETED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null);
				NgnEngine.getInstance().getConfigurationService().commit();
			}
			if(newAddedList.size() != 0) {
				String addedContactsString = convertContactListToString(newAddedList);
				if (addedContactsString != null) {
					NgnEngine.getInstance().getConfigurationService()
					.putString("DISCOVER_ADDED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", addedContactsString);
					NgnEngine.getInstance().getConfigurationService().commit();
					KinLog.i(TAG, "updateSharedPreferenceOnContactChange"
						      + "addedContactsString="+ addedContactsString);
				}
			} else { 
				NgnEngine.getInstance().getConfigurationService().putString("DISCOVER_ADDED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null);
				NgnEngine.getInstance().getConfigurationService().commit();
			}
		}
	}
		
	
	/**
	 * Reads a pending list from the configuration store and splits it on commas: type 1 gives the
	 * added list and type 0 the deleted list. Returns null for any other type or when the stored
	 * value is null; the list returned is fixed-size.
	 */
	public List<String> getContactsAsArrayList(int type) {
		List<String> newList = null;
		if (type == 1) {
		    String addedContactsString = NgnEngine
		      .getInstance()
		      .getConfigurationService()
		      .getString(
		        "DISCOVER_ADDED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		        NgnConfigurationEntry.DEFAULT_DISCOVER_ADDED_CONTACTS);
		    if (addedContactsString == null) {
		      KinLog
		        .i(
		          TAG,
		          "addedContactsString in SharedPreference is null");
		    } else {
		      KinLog
			        .i(
			          TAG,
			          "addedContactsString in SharedPreference is"+addedContactsString);
		      String[] items = addedContactsString.split(",");
		      newList = Arrays.asList(items);
		    }
		  } else if (type == 0) {
			String deletedContactsString = NgnEngine
		        .getInstance()
		        .getConfigurationService()
		        .getString(
		          "DISCOVER_DELETED_CONTACTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		          NgnConfigurationEntry.DEFAULT_DISCOVER_DELETED_CONTACTS);
		    if (deletedContactsString == null) {
		      KinLog
		        .i(
		          TAG,
		          "deletedContactsString in SharedPreference is null");
		    } else {
		      KinLog
			        .i(
			          TAG,
			          "deletedContactsString in SharedPreference is"+deletedContactsString);
		      String[] items = deletedContactsString.split(",");
		      newList = Arrays.asList(items);
		    }
		  }
		  return newList;
		}

		/**
		 * Joins with commas and no trailing comma, the format that getContactsAsArrayList splits.
		 * For example, [111, 222] gives 111,222.
		 */
		public static String convertContactListToString(List<String> list) {
		  String res = "";
		  for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
		    String object = iterator.next();
		    res += object;
		    res += (iterator.hasNext()) ? "," : "";
		  }
		  return res;
		}
		
	@Override
	public boolean isLoading() {
		return mLoading;
	}
	
	@Override
	public boolean isReady() {
		return mReady;
	}
	
	/**
	 * Creates the list and mContactMap together the first time, or again after stop() or
	 * releaseObservableContacts cleared them; otherwise returns the existing list. The map is
	 * recreated only when the list is also null.
	 */
	@Override
	public NgnObservableList<NgnContact> getObservableContacts() {
		KinLog.i(TAG, "Enter getObservableContacts");
		if(mContacts == null){
			mContacts = new NgnObservableList<NgnContact>(true);
			mContactMap = new HashMap<Integer, NgnContact>();
		}
		return mContacts;
	}
	
    @Override
    public NgnContact newContact(int id, String displayName) {
        return new NgnContact(id, displayName);
    }
    
	/**
	 * Parses a SIP URI and looks the contact up by its user part; an invalid URI gives null. The
	 * wrapper's delete() runs whether or not the URI was valid.
	 */
	@Override
	public NgnContact getContactByUri(String uri) {
		final SipUri sipUri = new SipUri(uri);
		NgnContact contact = null;
		if(sipUri.isValid()){
			contact = getContactByPhoneNumber(sipUri.getUserName());
		}
		sipUri.delete();
		
		return contact;
	}

	/**
	 * Linear scan of the cached list for the first contact with a number matching the argument. It
	 * runs under the list lock, so a running pass cannot change the list mid-scan.
	 */
	@Override
	public NgnContact getContactByPhoneNumber(String anyPhoneNumber) {
		
		if(mContacts == null) {
			KinLog.e(TAG, "mContact == null");
			mContacts = getObservableContacts();
		}
		
		synchronized(mContacts) {
			NgnContact contact = NgnListUtils.getFirstOrDefault(mContacts.getList(), new NgnContact.ContactFilterByAnyPhoneNumber(anyPhoneNumber));
			return contact;
		}
	}
	
	/**
	 * Looks the id up in mContactMap. Returns null when the id is unknown or when stop() or
	 * releaseObservableContacts has dropped the map.
	 */
	@Override
	public NgnContact getContactById(int contactId){
		NgnContact contact = null;
		
		if(mContactMap == null) {
			KinLog.w(TAG, "mContactMap == null");
			contact = null;
		} else {
			synchronized(mContactMap)
			{
				contact = mContactMap.get(contactId);
			}
		}
						
		return contact;
	}
	
	/**
	 * Drops both references without locking; the next getObservableContacts call creates new empty
	 * ones.
	 */
	@Override
	public void releaseObservableContacts ()
	{
		KinLog.i(TAG, "Enter releaseObservableContacts");
		
		mContacts = null;
		mContactMap = null;
	}

	/**
	 * Scans every contact's numbers and collects the ids of those that match. An id is added once
	 * per matching number, so a contact holding the number twice appears twice. Returns an empty
	 * list when nothing matches, and null only for a null argument.
	 */
	@Override
	public ArrayList<Integer> getContactsByNumber(NgnPhoneNumber number) {
		KinLog.i(TAG, "Enter getContactsByNumber");
		
		if(number != null)
		{
			ArrayList<Integer>contactList = new ArrayList<Integer>();
			NgnObservableList<NgnContact> contacts = getObservableContacts();

			synchronized(contacts) {
				for(NgnContact contact : contacts.getList())
				{
					for(NgnPhoneNumber ngnNumber : contact.getPhoneNumbers())
					{
						if(ngnNumber.equals(number)) 
							contactList.add(contact.getId());
					}
				}
				return contactList;
			}
		}
		
		return null;
	}
	
	/**
	 * Looks the number up in mNumberContactMap and resolves each id through mContactMap. Returns
	 * null for a null argument or when the number has no entry; an id missing from mContactMap
	 * yields a null element. The index lock is taken before the contact map lock.
	 */
	@Override
	public ArrayList<NgnContact>getContactListByNumber(NgnPhoneNumber number) {
		KinLog.i(TAG, "Enter getContactListByNumber");
		
		if(number != null)
		{
			ArrayList<NgnContact>contactList = new ArrayList<NgnContact>();
			
			synchronized (mNumberContactMap)
			{
				List<Integer> contactIdList = mNumberContactMap.get(number);
				if((contactIdList != null) && (contactIdList.size() != 0))
				{
					synchronized(mContactMap)
					{
						for(Integer contactId : contactIdList)
						{
							contactList.add(mContactMap.get(contactId));
						}
					}
				}
				else 
				{
					contactList = null;
				}
			}
			return contactList;
		}
		
		return null;
	}

	/**
	 * Asks the contacts provider directly, not the cache, whether any phone row has this contact
	 * id; a null cursor or an exception gives false.
	 */
	@Override
	public boolean isContactIdExists(int contactId) {
		KinLog.i(TAG, "Enter isContactIdExists : " + "contactId : " + contactId);
		
		Cursor contactIdCur = null;
		ContentResolver resolver = NgnApplication.getContext().getContentResolver();
		try {
		    contactIdCur = resolver.query(
		        android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		        null, 
		        android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
		        new String[] {contactId + ""}, 
		        null);

		    if (contactIdCur == null) {
		        return false;
		    } else {
		        int count = contactIdCur.getCount();
		        if (count > 0) {
		        	return true;
		        } else {
		            return false;
		        }
		    }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (contactIdCur != null) {
		        contactIdCur.close();
		    }
		}
		return false;
	}
	
	/**
	 * Performs the full load: reads all contacts, then replaces mContactMap and mContacts with the
	 * result, taking the list lock before the map lock as handleDatabaseUpdate does. The end-load
	 * callback and the conversation cache broadcast follow, outside the locks.
	 */
	private boolean loadContactsOnBackgroundThread()
	{
		KinLog.i(TAG, "Enter loadContactsOnBackgroundThread");
		mLoading = true;
		boolean bOK = true;
		List<NgnContact> contactsCopy = loadNewContacts();
		KinLog.d(TAG, " load contactsCopy size : " + contactsCopy.size());
		// The list may have been released since start(), so it is fetched again through the
		// engine's contact service.
		if (mContacts == null){
			mContacts = NgnEngine.getInstance().getContactService().getObservableContacts();
		}
		if(bOK) {
			synchronized(mContacts){
				synchronized (mContactMap){
					mContactMap.clear();
					for(NgnContact contact : contactsCopy){
						mContactMap.put(contact.getId(), contact);
					}
				}
				
				mContacts.clear();
				mContacts.add(contactsCopy);
			}
		}
		
		if(mOnEndLoadCallback != null){
			mOnEndLoadCallback.callback(this);
		}
		KinLog.i(TAG, "ContactsLoaded SEND REFRESH for UI");
		NgnEngine.getInstance().getIxvoliaMessagingService().sendConversationCacheUpdateBroadcast(true, true);
		return bOK;
	}
	
	/**
	 * Runs when the 1001 timer fires. If a delta or load pass is already running, only
	 * isReceivedUpdate is set. The end of a pass in either handler reads that flag.
	 */
	private synchronized void triggerDeltaCalc(){
		KinLog.d(TAG, "CONTACTS MODIFY  : triggerDeltaCalc @ " + System.currentTimeMillis());
		if (updateInProgress) {
			KinLog.i(TAG,"CONTACTS MODIFY  : Update already in progress");
			isReceivedUpdate=true;
		} else {
			KinLog.i(TAG,"CONTACTS MODIFY  : Native address book changed");
			mLoadChangeHandler.sendEmptyMessage(CONTACT_UPDATE);
		}
	}
	
	/**
	 * Called on the observer thread once for each change notice.
	 */
	private void schedule() {
		KinLog.d(TAG, "CONTACTS MODIFY  : schedule enter @ " + System.currentTimeMillis());
		// Restart the timer so bursts of changes trigger a single delta calculation
		mLoadChangeHandler.removeMessages(1001);
		// Example: notices at 0 s, 2 s and 4 s each replace the timer, so a single 1001 arrives at
		// 9 s.
		contactUpdateTimerRunning=true;
		mLoadChangeHandler.sendEmptyMessageDelayed(1001, RESCHEDULE_INTERVAL);
		KinLog.d(TAG, "CONTACTS MODIFY  : schedule exit @ " + System.currentTimeMillis());
	}
	
	/**
	 * Copy of a number used for diffing in handleDatabaseUpdate and compareContacts. The
	 * normalized number is carried along but never compared.
	 */
	private class PhoneNumber{
		NgnPhoneNumber.PhoneType phType;
		String phNum;
		String e164Num;

		PhoneNumber(String num, NgnPhoneNumber.PhoneType type){
			phNum = num;
			phType = type;
		}

		PhoneNumber(String num, String e164Num, NgnPhoneNumber.PhoneType type){
			phNum = num;
			this.e164Num = e164Num;
			phType = type;
		}

		/**
		 * Two entries are equal when both number texts are non-null and equal and the types are
		 * equal. An entry with a null number equals nothing, not even itself, so List.contains and
		 * remove never match it.
		 */
		@Override
		public boolean equals(Object obj){
			if (obj == null) {
			    return false;
			}
			if (getClass() != obj.getClass()) {
			    return false;
			}

			if(phNum == null || ((PhoneNumber)obj).phNum == null) {
				return false;
			}
			return (phNum.equals(((PhoneNumber)obj).phNum) && phType.equals(((PhoneNumber)obj).phType));
		}
	}
	
	/**
	 * Returns the cached number list of the contact, or null when the id is not in the cache.
	 */
	@Override
	public List<NgnPhoneNumber>  getContactInformation (int contactId)
	{
		KinLog.d(TAG, "Enter getContactInformation contactId : " + contactId);
		
		List<NgnPhoneNumber> numberList = null;
		NgnContact ngnContact = getContactById(contactId);
		if(ngnContact != null)
		{
			numberList = ngnContact.getPhoneNumbers();
		}
		return numberList;
	}
	
	/**
	 * Returns the first contact indexed under the number, or null. This relies on
	 * getContactListByNumber returning null, not an empty list, when nothing matches.
	 */
	@Override
	public NgnContact getContactFromMSISDN(String number){
		KinLog.d(TAG, "Enter  getContactFromMSISDN : " + "number : " + number);
		ArrayList<NgnContact> contacts = NgnEngine.getInstance().getContactService().getContactListByNumber(new NgnPhoneNumber(number));
		KinLog.d(TAG, "Enter  contacts : " + contacts);

		return ((contacts == null) ? null : contacts.get(0));
	}
	
    /**
     * Looks the number up in the index from the engine's contact service and returns the ordered
     * display name of the first contact id listed. An unknown number is returned as it is. Returns
     * null for a null argument, or when the first id is no longer in mContactMap.
     */
    @Override
    public String getDisplayName(String msisdn){
    	String displayName = null;
		KinLog.i(TAG, "getDisplayName for msisdn: " + msisdn);
		int contactId = 0;
		if (msisdn ==  null) return null;
		HashMap<NgnPhoneNumber, List<Integer> > mNumberContactmap = Engine.getInstance().getContactService().getNumberContactMap();
		List<Integer> contactIdList;
		synchronized (mNumberContactmap) {
			contactIdList = mNumberContactmap.get(new NgnPhoneNumber(msisdn));
		}
		if ((contactIdList == null) || (contactIdList.size() == 0)){
			displayName = msisdn;
		} else {
			Iterator<Integer> iterator = contactIdList.iterator();
			contactId = iterator.next();
			NgnContact ngnContact = getContactById(contactId);
			if(ngnContact != null)
			{
				displayName = ngnContact.getDisplayNameByOrder();
			}
		}
		return displayName;
    }
    
}
