/*
 * Keeps one ongoing-call status bar notification, with the id IN_CALL_NOTIFICATION, in step with
 * call state, audio mode and mute changes. State changes enter through onStateChange, which calls
 * updateInCallNotification. That method picks a call with getCallToShow, then either cancels the
 * notification or asks ContactInfoCache for contact data. The cache callbacks reach
 * buildAndSendNotification, which skips unchanged data and posts through a builder chosen by
 * platform version. On devices that pass the DeviceInfo check, a custom RemoteViews layout held in
 * remoteViews is edited in place and reposted by the no-argument updateNotification. setContext
 * must run before init, and init before any update, because together they fill the fields
 * everything else reads.
 */
package com.ixvolia.android.incallui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.google.common.base.Preconditions;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.DeviceInfo;
import com.selnevan.ello.NativeService;

import java.util.HashMap;

/**
 * Helper class to manage the "Ongoing call" status bar notification.
 */
public class StatusBarNotifier implements InCallPresenter.InCallStateListener, InCallApp.IActionListener,
        AudioModeProvider.AudioModeListener, InCallPresenter.NotificationListener {
    /**
     * The singleton instance.
     */
    private static StatusBarNotifier mInstance;

    /**
     * Set only through setContext; every notification, PendingIntent, broadcast and receiver
     * registration goes through it.
     */
    private Context mContext;
    /**
     * Read by showNotification, so it must be set before a call can be shown.
     */
    private ContactInfoCache mContactInfoCache;
    /**
     * Filled by init; cancelInCall and both build methods post and cancel through it.
     */
    private NotificationManager mNotificationManager;
    /**
     * Set true after each notify in the build methods and false in cancelInCall; while false,
     * checkForChangeAndSaveData reports a change so the next build always posts.
     */
    private boolean mIsShowingNotification;
    /**
     * This field and the four below hold what was last passed to checkForChangeAndSaveData, which
     * compares new values against them to skip identical reposts.
     */
    private int mCallState;
    private int mSavedIcon;
    private int mSavedContent;
    /**
     * Compared by reference, not by pixels.
     */
    private Bitmap mSavedLargeIcon;
    private String mSavedContentTitle;
    /**
     * Broadcast actions carried by the custom layout's button PendingIntents; init registers the
     * receiver for the hang-up, mute, speaker and unhold actions.
     */
    public static final String ACTION_HANG_UP_ONGOING_CALL = "com.android.incallui.ACTION_HANG_UP_ONGOING_CALL";
    public static final String ACTION_MUTE_ONGOING_CALL = "com.android.incallui.ACTION_MUTE_ONGOING_CALL";
    public static final String ACTION_SPEAKER_ONGOING_CALL = "com.android.incallui.ACTION_SPEAKER_ONGOING_CALL";
    public static final String ACTION_PHONE_ONGOING_CALL = "com.android.incallui.ACTION_PHONE_ONGOING_CALL";
    public static final String ACTION_UNHOLD_ONGOING_CALL = "com.android.incallui.ACTION_UNHOLD_ONGOING_CALL";
    /**
     * Non-null means init has registered it; cleanUpListeners unregisters it and sets it to null,
     * which lets a later init register again.
     */
    private NotificationBroadcastReceiver mNotificationBroadcastReceiver;
    private Notification.Builder mBuilder;
    private NotificationCompat.Builder mCompatBuilder;
    /**
     * One shared id for every notify and cancel, so posting replaces the previous in-call
     * notification instead of adding another.
     */
    private static final int IN_CALL_NOTIFICATION = 1001;
    /**
     * Delay in milliseconds before the notification timer fires for an outgoing call shown without
     * the in-call UI.
     */
    private static final long IN_CALL_TIMEOUT = 1000;
    /**
     * Maps a call id to the SystemClock.elapsedRealtime() value recorded when that call was first
     * seen ACTIVE; used as the chronometer base and removed in notifyCallDisconnected.
     */
    private HashMap<Integer, Long> mCallDurationList;
    /**
     * Maps a call id to the mute state last recorded for it, so the mute button can be restored
     * when that call becomes the one shown again.
     */
    private HashMap<Integer, Boolean> mCallMuteStateList;
    /**
     * Custom notification layout, created lazily by the build methods; while it is null, the
     * speaker, mute, unhold and chronometer updates do nothing.
     */
    private RemoteViews remoteViews;
    
    /**
     * Small state machine: schedule moves CLEAR to SCHEDULED, the delayed message moves it to
     * FIRED, and clear returns it to CLEAR from any state.
     */
    private NotificationTimer mNotificationTimer = new NotificationTimer() {
        // A Handler made with only a callback binds to the Looper of the thread that builds this
        // object, so fire runs on that thread.
        private final Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                fire();
                return true;
            }
        });

        private State mState = State.CLEAR;

        @Override
        public State getState() {
            return mState;
        }

        @Override
        public void schedule() {
            // Scheduling only from CLEAR means repeated updates while SCHEDULED or FIRED queue no
            // extra messages.
            if (mState == State.CLEAR) {
                Log.d(this, "updateInCallNotification: timer scheduled");
                // Message code 0 is the only one this handler sends; clear removes it by the same
                // code.
                mHandler.sendEmptyMessageDelayed(0, IN_CALL_TIMEOUT);
                mState = State.SCHEDULED;
            }
        }

        @Override
        public void clear() {
            Log.d(this, "updateInCallNotification: timer cleared");
            // Dropping the pending message keeps an already cleared timer from firing later.
            mHandler.removeMessages(0);
            mState = State.CLEAR;
        }

        private void fire() {
            Log.d(this, "updateInCallNotification: timer fired");
            // The state must be FIRED before the update runs, because updateInCallNotification
            // reads it to let a delayed outgoing-call notification show.
            mState = State.FIRED;
            updateNotification(InCallPresenter.getInstance().getInCallState(), InCallPresenter.getInstance()
                    .getCallList());
        }
    };

    /**
     * Leaves the context null; setContext and then init must follow before any notification work.
     */
    public StatusBarNotifier() {
        mContext = null;
        mIsShowingNotification = false;
        mCallState = 0;
        mSavedIcon = 0;
        mSavedContent = 0;
        Log.d(this, "new instance of StatusBarNotifier");
    }

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static StatusBarNotifier getInstance() {
        // cleanUpListeners sets mInstance to null, so the next call here builds a fresh instance
        // that needs setContext and init again.
        if (mInstance == null) {
            mInstance = new StatusBarNotifier();
        }
        return mInstance;
    }

    /**
     * Sets the context used for notifications and broadcasts.
     */
    public void setContext(Context context) {
        // Preconditions.checkNotNull throws NullPointerException for a null context, so mContext
        // is never replaced by null here.
        Preconditions.checkNotNull(context);
        mContext = context;
    }

    /**
     * Sets the cache used to look up contact info for calls.
     */
    public void setcontactInfoCache(ContactInfoCache contactInfocache) {
        mContactInfoCache = contactInfocache;
    }

    /**
     * Fetches the notification manager on every call, but registers listeners and maps only while
     * no receiver exists, so calling it twice does not register twice.
     */
    public void init() {
    	Log.d(this, "init() of StatusBarNotifier called..");
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotificationBroadcastReceiver==null){
        	// Receiver for the speaker, mute, hang-up and unhold buttons of the custom notification
        	mNotificationBroadcastReceiver=new NotificationBroadcastReceiver();
        	mNotificationBroadcastReceiver.setActionListener(this);
        	// This registration is what delivers onAudioMode and onMute callbacks to this object.
        	AudioModeProvider.getInstance().addListener(this);
        	// The per-call maps are created only here, so after cleanUpListeners and a new init
        	// they start empty.
        	mCallDurationList = new HashMap<Integer, Long>();
        	mCallMuteStateList = new HashMap<Integer, Boolean>();
        	InCallPresenter.getInstance().addNotificationListener(this);
        	
    	    IntentFilter filter = new IntentFilter();
    	    filter.addAction(ACTION_HANG_UP_ONGOING_CALL);
    	    filter.addAction(ACTION_MUTE_ONGOING_CALL);
    	    filter.addAction(ACTION_SPEAKER_ONGOING_CALL);
    	    filter.addAction(ACTION_UNHOLD_ONGOING_CALL);
    	    // The permission argument limits delivery to broadcasters holding
    	    // NativeService.INTERNAL_BROADCAST_PERMISSION; the null handler runs onReceive on the
    	    // main thread.
    	    mContext.registerReceiver(mNotificationBroadcastReceiver, filter,
    	    		NativeService.INTERNAL_BROADCAST_PERMISSION, null);
        }
        
    }

    @Override
    public void onStateChange(InCallPresenter.InCallState state, CallList callList) {
    	Log.d(this,"onStateChange");
        updateNotification(state, callList);
        Log.d(this,"onStateChange called samsung device: "+DeviceInfo.isSamsung()+" incallstate: "+state);
        if (DeviceInfo.isSamsung()){
        Call disconnectedCall = callList.getDisconnectedCall();
        Call call = getCallToShow(callList);
        Log.d("StatusBarNotification", "onstate changed number of calls: "+callList.getNumberOfCalls()+" disconnected call: "+disconnectedCall+" call: "+call);
        // A disconnected call plus a call still to show means one of several calls ended; a
        // disconnected call with nothing left to show takes the branch below.
        if (!(disconnectedCall == null) && !(call == null)) {
        	// One call ended while another remains: refresh the notification for the remaining call
        	Log.d("StatusBarNotification", "one call got removed calllist size: "+callList.getNumberOfCalls());
        	boolean isMuteEnabled = AudioModeProvider.getInstance().getMute();
        	onMute(isMuteEnabled);
        	// Only SPEAKER maps to the speaker mode; any other audio mode is shown as not speaker.
        	int mode = AudioMode.WIRED_OR_EARPIECE;
    	    if (AudioModeProvider.getInstance().getAudioMode() == AudioMode.SPEAKER) {
    	    	mode = AudioMode.SPEAKER;
    	    }
    	    onAudioMode(mode);
    	    // Reapplies the stored start time of the remaining call, so its chronometer keeps
    	    // counting from when that call first became active.
    	    updateNotificationTimer(callList.getActiveOrBackgroundCall());
    	    updateNotification();
        	dismissNotificationPanel();
        }
        else if(!(disconnectedCall == null)) {
        	Log.d("StatusBarNotification", "nocalls calllist is empty");
        	// With no call left, listeners are torn down and the singleton reset.
        	cleanUpListeners();
        }
        if (!(call==null)) {
        	Log.d(this,"call state: "+call.getState() + " callid: "+call.getCallId()+" remoteView: "+remoteViews);
        	if (call.getState()==Call.State.ACTIVE) {
        		// The start time is stored once per call id. For example, if call 7 is first seen
        		// active at elapsedRealtime 50000, holding and resuming it keeps 50000, so the
        		// duration does not restart.
        		if (!mCallDurationList.containsKey(call.getCallId())) {
        			long elaspedDuration =SystemClock.elapsedRealtime();
        			Log.d(this,"mapping elaspedDuration: "+elaspedDuration+" with callId: "+call.getCallId());
	        		mCallDurationList.put(call.getCallId(), elaspedDuration);
	        	}
        		// A call id with no recorded mute state is shown unmuted, since isMuted stays
        		// false.
        		if (mCallMuteStateList != null) {
        			boolean isMuted = false;
        			if(mCallMuteStateList.containsKey(call.getCallId())) {
        				Log.d(this,"StatusBarNotifier mCallMuteStateList has callid: "+call.getCallId());
        				isMuted = mCallMuteStateList.get(call.getCallId());
            			Log.d(this, "SS_FCallButtonFragment isMuted: "+isMuted);
            			updateMuteUI(isMuted);
        			}
        			else {
        				Log.d(this,"StatusBarNotifier mCallMuteStateList doesnot have callid: "+call.getCallId());
        				updateMuteUI(isMuted);
        			}
        		}
        		
        		// Passing false sends no hold command; it only hides the unhold button and shows
        		// speaker and mute again.
        		handleUnholdFromNotification(false);
        	}
        	else if (call.getState()==Call.State.ONHOLD) {
        		Log.d(this,"call onhold state");
        		// A held call swaps the speaker and mute controls for the unhold button.
        		if (remoteViews!=null) {
        			remoteViews.setViewVisibility(R.id.unHold_button, View.VISIBLE);
        			remoteViews.setViewVisibility(R.id.speaker_button, View.INVISIBLE);
        			remoteViews.setViewVisibility(R.id.mute_button, View.INVISIBLE);
        			remoteViews.setViewVisibility(R.id.speaker_notification_text, View.INVISIBLE);
        			remoteViews.setViewVisibility(R.id.mute_notification_text, View.INVISIBLE);
        		}
        	}
        	// After the button changes above, an active call gets its chronometer base reapplied
        	// and the layout reposted.
        	if(remoteViews!=null && (call.getState()==Call.State.ACTIVE)) {
        		Log.d(this,"inside call state active.");
        		updateNotificationTimer(call);
        		updateNotification();
        	}
        }
        }
    }

    /**
     * updates the notification bar by creating, modifying or canceling the ongoing call status.
     * @param callState
     * @param callList
     */
    public void updateNotification(InCallPresenter.InCallState callState, CallList callList) {
    	Log.d(this,"updateNotification");
        updateInCallNotification(false, callState, callList);
    }
    public void updateNotificationAndLaunchIncomingCallUi(InCallPresenter.InCallState callState,
            CallList callList) {
        // Set allowFullScreenIntent=true to indicate that we *should*
        // launch the incoming call UI if necessary.
    	Log.d(this,"updateNotificationAndLaunchIncomingCallUi()...");
        // The activity is started before the notification update, and this path passes true so the
        // full-screen intent may be set.
        launchInCallUI();
        updateInCallNotification(true, callState, callList);
    }

    /**
     * Take down the in-call notification.
     * @see updateInCallNotification()
     */
    private void cancelInCall() {
    	Log.d(this,"cancelInCall()...");
        // Cancelling by the shared id removes whichever in-call notification is posted.
        mNotificationManager.cancel(IN_CALL_NOTIFICATION);
        mIsShowingNotification = false;
    }

    @Override
    public void clearInCallNotification(Context backupContext) {
        Log.d(StatusBarNotifier.class.getSimpleName(), "Something terrible happened. Clear all InCall notifications");
        NotificationManager nm = (NotificationManager) backupContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(IN_CALL_NOTIFICATION);
        cleanUpListeners();
        InCallPresenter.getInstance().removeNotificationListener(this);
    }

    /**
     * Helper function that updates the ongoing call status notification.
     *
     * @param allowFullScreenIntent If true, we're allowed to launch the
     *          full-screen incoming call UI for an incoming call.
     *
     * This method will update the notification, using the information in
     * callState, callList, and presenter.
     * If there is a call to show and the state is connecting or connected, the notification
     * is built for that call; otherwise the notification is canceled.
     */
    private void updateInCallNotification(final boolean allowFullScreenIntent,
            final InCallPresenter.InCallState callState, final CallList callList) {
        Log.d(this, "updateInCallNotification(allowFullScreenIntent = "
                + allowFullScreenIntent + ")...");

        // Null when there is no call list or no incoming, outgoing, active or background call,
        // which leads to the cancel branch.
        final Call call = getCallToShow(callList);

        // An outgoing call whose in-call activity was never started needs the delay timer before
        // its notification appears.
        final boolean isOutgoingWithoutIncallUi =
                callState == InCallPresenter.InCallState.OUTGOING
                && !InCallPresenter.getInstance().isActivityPreviouslyStarted();
        Log.d(this, "isOutgoingWithoutIncallUi : "+isOutgoingWithoutIncallUi);

        // Whether to show the notification immediately.
        boolean showNow;
        // Worked case: an outgoing call with no prior UI and a CLEAR timer gives showNow false, so
        // the notification is cancelled and the timer scheduled; 1000 ms later fire sets FIRED and
        // reruns this method, and showNow becomes true if the UI is still not showing.
        if (!DeviceInfo.isSamsung()) {
	        if (call != null && callState.isConnectingOrConnected()) {
	            // Show the notification *immediately* if the in-call UI is not showing
	            // or this is an incoming call, AND either this is not an outgoing call
	            // without the in-call UI, or the notification timer has already fired.
	            showNow =
	                    (!InCallPresenter.getInstance().isShowingInCallUi() || callState.isIncoming())
	                    && (!isOutgoingWithoutIncallUi
	                            || mNotificationTimer.getState() == NotificationTimer.State.FIRED);
	        } else {
	            showNow = false;
	        }
        } else {
        	// With the DeviceInfo check true, the delay timer is bypassed: the notification shows
        	// as soon as the UI is hidden or the call is incoming.
        	if (call != null && callState.isConnectingOrConnected()) {
                showNow = (!InCallPresenter.getInstance().isShowingInCallUi() || callState.isIncoming());
            } else {
                showNow = false;
            }
        }
        Log.d(this, "showNotificationNow : "+showNow);
        if (showNow) {
            showNotification(call, allowFullScreenIntent);
            // showNotification() will find the associated contact information, and eventually
            // call buildAndSendNotification() to actually construct and fire the notification
            // (once we have the contact info).
        } else {
            // We're not going to show the notification immediately this time.
            cancelInCall();

	        if (!DeviceInfo.isSamsung()) {
	            // Scheduling only from CLEAR keeps a FIRED timer from being rearmed on every later
	            // update.
	            if (isOutgoingWithoutIncallUi &&
	                    mNotificationTimer.getState() == NotificationTimer.State.CLEAR) {
	                mNotificationTimer.schedule();
	            }
	        }
        }
        if (!DeviceInfo.isSamsung()) {
	        // Resetting the timer once the UI shows or no call remains lets the next outgoing call
	        // start again from CLEAR.
	        if (InCallPresenter.getInstance().isShowingInCallUi() || call == null) {
	            mNotificationTimer.clear();
	        }
        }

    }

    private void showNotification(final Call call, final boolean allowFullScreenIntent) {
        // INCOMING and CALL_WAITING both count as incoming for the contact lookup.
        final boolean isIncoming = (call.getState() == Call.State.INCOMING) ||
                (call.getState() == Call.State.CALL_WAITING);

        // The callback can run twice, once when contact info is ready and again when the image
        // loads, and each run rebuilds the notification.
        mContactInfoCache.findInfo(call.getIdentification(), isIncoming,
                new ContactInfoCache.ContactInfoCacheCallback() {
                    // Only the first contact info result may launch the full-screen UI.
                    private boolean mAllowFullScreenIntent = allowFullScreenIntent;

                    /**
                     * Builds the notification once the contact info for the call is available.
                     */
                    @Override
                    public void onContactInfoComplete(int callId,
                            ContactInfoCache.ContactCacheEntry entry) {
                        // The call is looked up again by id because it may have left the list
                        // since the lookup began; a missing call posts nothing.
                        Call call = CallList.getInstance().getCall(callId);
                        if (call != null) {
                            buildAndSendNotification(call, entry, mAllowFullScreenIntent);
                        }
                        // Only the first result may carry the full-screen intent, so the
                        // image-load rebuild never relaunches the in-call UI.
                        mAllowFullScreenIntent = false;
                    }

                    /**
                     * Rebuilds the notification once the contact image has been loaded.
                     */
                    @Override
                    public void onImageLoadComplete(int callId,
                            ContactInfoCache.ContactCacheEntry entry) {
                        Call call = CallList.getInstance().getCall(callId);
                        if (call != null) {
                            buildAndSendNotification(call, entry, mAllowFullScreenIntent);
                        }
                    }
                });

    }

    /**
     * Builds and posts the notification with the builder suited to the platform version.
     */
    private void buildAndSendNotification(Call originalCall,
            ContactInfoCache.ContactCacheEntry contactInfo,
            boolean allowFullScreenIntent) {
		// JELLY_BEAN is API 16: from there on the framework Notification.Builder is used, and
		// below it the support NotificationCompat.Builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			buildNotificationForPostICS(originalCall, contactInfo,allowFullScreenIntent);
		} else {
			buildNotificationForICS(originalCall, contactInfo,allowFullScreenIntent);

		}
	}
    /**
     * Same steps as buildNotificationForPostICS, but through NotificationCompat.Builder and
     * without assigning contentView after build.
     */
    private void buildNotificationForICS(Call originalCall,
            ContactInfoCache.ContactCacheEntry contactInfo,
            boolean allowFullScreenIntent) {

    	Log.d(this, "buildNotificationForICS");
        // Rebuilds only when the call passed in is still the one getCallToShow picks now; a stale
        // callback returns without posting.
        final Call call = getCallToShow(CallList.getInstance());
        // If for some reason the Call object passed in doesn't match the one we want to
        // display (e.g. it's been disconnected), just ignore this update.
        if ((call == null) || (call.getCallId() != originalCall.getCallId())) {
            return;
        }

        final int state = call.getState();
        boolean isConference = call.isConferenceCall();
        final int icon = getIconToDisplay(call);
        Bitmap largeIcon = getLargeIconToDisplay(contactInfo, isConference);
        int resId = getContentString(call);
        final String contactNameOrConferenceTitle = getContentTitle(contactInfo, isConference);

        // The saved values are updated even when this returns early, so the next call compares
        // against this build's data.
        if (!checkForChangeAndSaveData(icon, resId, largeIcon,
                contactNameOrConferenceTitle, state, allowFullScreenIntent)) {
            // Data we're about to show has not changed (call have been updated but no actual
            // UI-relevant infomations have changed) !
            return;
        }

        // Now we build the actual PendingIntent's to be sent to the NotificationManager.

        mCompatBuilder = getNotificationCompatBuilder();
        PendingIntent inCallPendingIntent = createLaunchPendingIntent();

        // The custom layout is created once and afterwards only retitled, so its button states and
        // chronometer carry over between builds.
        if(DeviceInfo.isSamsung()) {
        	if (remoteViews == null ) {
        		remoteViews=createCustomNotification(inCallPendingIntent, contactNameOrConferenceTitle);
        	}
        	else {
        		Log.d(this, "buildNotificationForICS username/number: "+contactNameOrConferenceTitle);
        		remoteViews.setTextViewText(R.id.notification_title, contactNameOrConferenceTitle);
        		// No recorded start for this call means it has not been active yet, so the
        		// chronometer is reset and stopped.
        		if(!mCallDurationList.containsKey(call.getCallId())) {
        			Log.d(this,"buildNotificationForICS clearing notification timer.");
        			clearNotificationTimer();
        		}
        	}
        	mCompatBuilder.setContent(remoteViews);
        }
        else {
        	  // The hang-up action is offered for active, held and dialing calls, but not for
        	  // incoming ones.
        	  if (((state == Call.State.ACTIVE) || (state == Call.State.ONHOLD))
        			  || Call.State.isDialing(state)) {
                  addHangupActionForICS(mCompatBuilder);
              }
              // Show the call duration only for active or held calls.
              if ((state == Call.State.ACTIVE) || (state == Call.State.ONHOLD)) {
                  // The chronometer counts from the call's connect time.
                  mCompatBuilder.setUsesChronometer(true);
                  mCompatBuilder.setWhen(call.getConnectTime());
              } else {
                  mCompatBuilder.setUsesChronometer(false);
                  // A when of 0 together with a stopped chronometer shows no duration for incoming
                  // or dialing calls.
                  mCompatBuilder.setWhen(0);
              }

              mCompatBuilder.setContentIntent(inCallPendingIntent);
              mCompatBuilder.setContentText(mContext.getString(resId));

              mCompatBuilder.setContentTitle(contactNameOrConferenceTitle);
      	      mCompatBuilder.setLargeIcon(largeIcon);
        }
	  	  // The full-screen intent is added last, just before posting, so a call-waiting cancel
	  	  // inside it comes right before the new notify.
	  	  if (allowFullScreenIntent) {
              configureFullScreenIntentForICS(mCompatBuilder, inCallPendingIntent, call);
          }
	
  	      mCompatBuilder.setSmallIcon(icon);
  	      
  	      final Notification notification = mCompatBuilder.build();
          Log.d(this, "Notifying IN_CALL_NOTIFICATION: " + notification);
          mNotificationManager.notify(IN_CALL_NOTIFICATION, notification);
          mIsShowingNotification = true;
    }

    /**
     * Checks the call is still current, skips unchanged data, then builds with
     * Notification.Builder, either from the custom layout or from the standard title, text, icon
     * and chronometer, and posts under IN_CALL_NOTIFICATION.
     */
    private void buildNotificationForPostICS(Call originalCall,
            ContactInfoCache.ContactCacheEntry contactInfo,
            boolean allowFullScreenIntent) {

    	Log.d(this, "buildNotificationForPostICS");
        final Call call = getCallToShow(CallList.getInstance());
        // If for some reason the Call object passed in doesn't match the one we want to
        // display (e.g. it's been disconnected), just ignore this update.
        if ((call == null) || (call.getCallId() != originalCall.getCallId())) {
            return;
        }

        final int state = call.getState();
        boolean isConference = call.isConferenceCall();
        final int icon = getIconToDisplay(call);
        Bitmap largeIcon = getLargeIconToDisplay(contactInfo, isConference);
        int resId = getContentString(call);
        final String contactNameOrConferenceTitle = getContentTitle(contactInfo, isConference);

        if (!checkForChangeAndSaveData(icon, resId, largeIcon,
                contactNameOrConferenceTitle, state, allowFullScreenIntent)) {
            // Data we're about to show has not changed (call have been updated but no actual
            // UI-relevant infomations have changed) !
            return;
        }

        // Now we build the actual PendingIntent's to be sent to the NotificationManager.

        mBuilder = getNotificationBuilder();
        
        PendingIntent inCallPendingIntent = createLaunchPendingIntent();
        
        if(DeviceInfo.isSamsung()) {
        	if (remoteViews == null ) {
        		Log.d(this, "buildNotificationForPostICS useraname/number: "+contactNameOrConferenceTitle);
        		remoteViews=createCustomNotification(inCallPendingIntent, contactNameOrConferenceTitle);
        	}
        	else {
        		Log.d(this, "buildNotificationForPostICS useraname/number: "+contactNameOrConferenceTitle);
        		remoteViews.setTextViewText(R.id.notification_title, contactNameOrConferenceTitle);
        		if(!mCallDurationList.containsKey(call.getCallId())) {
        			Log.d(this,"buildNotificationForPostICS clearing notification timer.");
        			clearNotificationTimer();
        		}
        	}
        	mBuilder.setContent(remoteViews);
        }
        else {
        	  if (((state == Call.State.ACTIVE) || (state == Call.State.ONHOLD))
        			  || Call.State.isDialing(state)) {
                  addHangupAction(mBuilder);
              }
              // Show the call duration only for active or held calls.
              if ((state == Call.State.ACTIVE) || (state == Call.State.ONHOLD)) {
                  mBuilder.setUsesChronometer(true);
                  mBuilder.setWhen(call.getConnectTime());
              } else {
                  mBuilder.setUsesChronometer(false);
                  mBuilder.setWhen(0);
              }

              mBuilder.setContentIntent(inCallPendingIntent);
              mBuilder.setContentText(mContext.getString(resId));

              mBuilder.setContentTitle(contactNameOrConferenceTitle);
      	      mBuilder.setLargeIcon(largeIcon);
        }
        if (allowFullScreenIntent) {
            configureFullScreenIntent(mBuilder, inCallPendingIntent, call);
        }

        mBuilder.setSmallIcon(icon);

        final Notification notification = mBuilder.build();
        if(DeviceInfo.isSamsung()) {
        	// Assigning contentView after build puts the custom layout on the built notification
        	// directly, alongside setContent.
        	notification.contentView=remoteViews;
	      }
        Log.d(this, "Notifying IN_CALL_NOTIFICATION: " + notification);
        mNotificationManager.notify(IN_CALL_NOTIFICATION, notification);
        mIsShowingNotification = true;
	}

    /**
     * Reposts the current remoteViews with a fresh builder; it changes neither the saved
     * comparison values nor mIsShowingNotification, and does nothing when no call is shown.
     */
    public void updateNotification() {
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final Call call = getCallToShow(CallList.getInstance());
        if (call != null) {
            final int icon = getIconToDisplay(call);
            Notification notif;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                android.app.Notification.Builder mBuilder = getNotificationBuilder();
                mBuilder.setSmallIcon(icon).setContent(remoteViews);
                notif = mBuilder.build();
            } else {
                NotificationCompat.Builder builder = getNotificationCompatBuilder();
                builder.setSmallIcon(icon)
                .setContent(remoteViews);
                notif = builder.build();
            }
            // contentView is set directly on the built notification in both branches so the custom
            // layout is the view shown.
            notif.contentView=remoteViews;
            Log.d(this, "incallapp in foreground: "+InCallPresenter.getInstance().isShowingInCallUi());
            // While the in-call UI is visible, the edited layout is kept but not posted, and the
            // next call here posts it.
            if (!InCallPresenter.getInstance().isShowingInCallUi()) {
            	notificationManager.notify(IN_CALL_NOTIFICATION, notif);
            }
        }
    }

    /**
     * Assigns the new layout to remoteViews as well as returning it. The phone button launches the
     * in-call UI, and the other buttons send the broadcasts the receiver registered in init
     * listens for.
     */
    private RemoteViews createCustomNotification(PendingIntent inCallPendingIntent, String username) {
    	remoteViews= new RemoteViews(mContext.getPackageName(), R.layout.ss_incall_notification);
		remoteViews.setOnClickPendingIntent(R.id.phone_button, inCallPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.speaker_button,
				createPendingIntent(mContext, ACTION_SPEAKER_ONGOING_CALL));
		remoteViews.setOnClickPendingIntent(R.id.end_button,
				createPendingIntent(mContext, ACTION_HANG_UP_ONGOING_CALL));
		remoteViews.setOnClickPendingIntent(R.id.mute_button,
				createPendingIntent(mContext, ACTION_MUTE_ONGOING_CALL));
		remoteViews.setOnClickPendingIntent(R.id.unHold_button,
				createPendingIntent(mContext, ACTION_UNHOLD_ONGOING_CALL));
		remoteViews.setTextViewText(R.id.notification_title, username);
		return remoteViews;
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per action string, because
	 * intents with different actions do not match under Intent.filterEquals.
	 */
	private PendingIntent createPendingIntent(Context context, String action) {
		Log.d(this, "createPendingIntent called action"+action);
		Intent intent = new Intent(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	/**
	 * Returns true when any of icon, content string, state, large icon or title differs from the
	 * saved values, or when force is set, or when nothing is showing; the new values are saved in
	 * every case.
	 */
	private boolean checkForChangeAndSaveData(int icon, int content,
            Bitmap largeIcon, String contentTitle, int state, boolean force) {

        boolean retval = true;
        // Since && binds tighter than ||, this reads as (new title non-null and different) or (new
        // title null while a saved title exists); for example, a saved title replaced by null
        // counts as changed.
        boolean contentTitleChanged = (contentTitle != null)
                && !contentTitle.equals(mSavedContentTitle) ||
                (contentTitle == null) && (mSavedContentTitle != null);

        // For example, the same icon, string, state, bitmap object and title with force false and
        // a notification showing give false, and the build is skipped.
        if ((mSavedIcon == icon)
            && (mSavedContent == content)
            && (mCallState == state)
            && (mSavedLargeIcon == largeIcon)
            && (!contentTitleChanged)) {
            retval = false;
        }
        if (force) {
            Log.d(this, "Forcing full screen intent");
            retval = true;
        }
        if (!mIsShowingNotification) {
            Log.d(this, "Showing notification for first time.");
            retval = true;
        }
        mSavedIcon = icon;
        mSavedContent = content;
        mCallState = state;
        mSavedLargeIcon = largeIcon;
        mSavedContentTitle = contentTitle;
        if (retval)
            Log.d(this, "Data changed.  Showing notification");
        return retval;
    }

    /**
     * A conference uses the conference title string; otherwise the contact name, or the number
     * when the name is null or empty.
     */
    private String getContentTitle(ContactInfoCache.ContactCacheEntry contactInfo, boolean isConference){
        return isConference
                ? mContext.getResources().getString(R.string.card_title_conf_call)
                : TextUtils.isEmpty(contactInfo.name) ? contactInfo.number : contactInfo.name;
    }

    /**
     * A BitmapDrawable contact photo replaces the conference picture; whichever bitmap results is
     * scaled to the platform's large-icon size, and null is returned when there is neither.
     */
    private Bitmap getLargeIconToDisplay(ContactInfoCache.ContactCacheEntry contactInfo, boolean isConference){
        Bitmap largeIcon = null;
        if (isConference) {
            largeIcon = BitmapFactory.decodeResource(mContext.getResources(),
                    DeviceInfo.getDefaultConferencePictureResource());
        }

        if (contactInfo.photo != null && (contactInfo.photo instanceof BitmapDrawable)) {
            largeIcon = ((BitmapDrawable) contactInfo.photo).getBitmap();
        }
        if(largeIcon != null) {
            final Resources res = mContext.getResources();
            final int height = (int) res
                    .getDimension(android.R.dimen.notification_large_icon_height);
            final int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            // Passing false turns off filtering during scaling.
            largeIcon = Bitmap.createScaledBitmap(largeIcon, width, height, false);
        }

        return largeIcon;
    }

    /**
     * Only ONHOLD gets the on-hold icon; every other state uses the plain call icon.
     */
    private int getIconToDisplay(Call call){
        final int icon;
        if (call.getState() == Call.State.ONHOLD) {
            icon = R.drawable.stat_sys_phone_call_on_hold;
        } else {
            icon = R.drawable.stat_sys_phone_call;
        }

        return icon;
    }

    /**
     * Incoming and call-waiting are checked first, then on hold, then dialing; any other state
     * reads as an ongoing call.
     */
    private int getContentString(Call call){
        // The text in the notification depends on the call state.

        final int resId;
        if ((call.getState() == Call.State.INCOMING) ||
                (call.getState() == Call.State.CALL_WAITING)) {
            resId = R.string.notification_incoming_call;
        } else {
            if (call.getState() == Call.State.ONHOLD) {
                resId = R.string.notification_on_hold;
            }
            else if (Call.State.isDialing(call.getState())) {
            	resId = R.string.notification_dialing;
            }
            else {
            	resId = R.string.notification_ongoing_call;
            }
        }

        return resId;
    }

     /**
      * Priority is incoming, then outgoing, then active or background, so a ringing call takes the
      * notification over a call already in progress.
      */
     private Call getCallToShow(CallList callList) {
        Call retval = null;
        if (callList == null) {
            retval = null;
        } else {

            // Decide which call to use for the content of the
            // notification: incoming first, then outgoing, then active or background.

            retval = callList.getIncomingCall();
            if (retval == null) {
                retval = callList.getOutgoingCall();
            }
            if (retval == null) {
                retval = callList.getActiveOrBackgroundCall();
            }
        }
        return retval;
    }

    /**
     * The action's PendingIntent has the same action as the custom end button, so both send the
     * same hang-up broadcast.
     */
    private void addHangupAction(android.app.Notification.Builder builder){
        Log.d(this, "Will show \"hang-up\" action in the ongoing active call Notification");
        builder.addAction(R.drawable.stat_sys_phone_call_end,
                mContext.getText(R.string.notification_action_end_call),
                createHangUpOngoingCallPendingIntent(mContext));
    }

    private void addHangupActionForICS(NotificationCompat.Builder builder) {
    	Log.d(this, "Will show \"hang-up\" action in the ongoing active call Notification for ICS");
        builder.addAction(R.drawable.stat_sys_phone_call_end,
                mContext.getText(R.string.notification_action_end_call),
                createHangUpOngoingCallPendingIntent(mContext));		
	}

	/**
	 * A call counts as waiting when its state is CALL_WAITING, or when it is INCOMING while a
	 * background call exists.
	 */
	private void configureFullScreenIntent( android.app.Notification.Builder builder, PendingIntent intent, Call call){

        // Setting fullScreenIntent launches the in-call UI in addition to
        // posting the notification to the status bar.
        Log.d(this, "Setting fullScreenIntent: " + intent);
        builder.setFullScreenIntent(intent, true);

        // For call waiting, cancel the existing notification so that it is
        // reissued and the full-screen intent is picked up again.
        boolean isCallWaiting = (call.getState() == Call.State.CALL_WAITING) ||
                (call.getState() == Call.State.INCOMING
                        && CallList.getInstance().getBackgroundCall() != null);

        if (isCallWaiting) {
            Log.d(this, "updateInCallNotification: call-waiting! force relaunch...");
            // Cancel and reissue existing notification
            mNotificationManager.cancel(IN_CALL_NOTIFICATION);
        }
    }
    
    /**
     * Same logic as configureFullScreenIntent, applied to the support builder.
     */
    private void configureFullScreenIntentForICS( NotificationCompat.Builder builder, PendingIntent intent, Call call){

        // Setting fullScreenIntent launches the in-call UI in addition to
        // posting the notification to the status bar.
        Log.d(this, "Setting configureFullScreenIntentForICS: " + intent);
        builder.setFullScreenIntent(intent, true);

        // For call waiting, cancel the existing notification so that it is
        // reissued and the full-screen intent is picked up again.
        boolean isCallWaiting = (call.getState() == Call.State.CALL_WAITING) ||
                (call.getState() == Call.State.INCOMING
                        && CallList.getInstance().getBackgroundCall() != null);

        if (isCallWaiting) {
            Log.d(this, "updateInCallNotification: call-waiting! force relaunch...");
            // Cancel and reissue existing notification
            mNotificationManager.cancel(IN_CALL_NOTIFICATION);
        }
    }

    /**
     * A new builder per build keeps earlier actions, chronometer and content from carrying into
     * the next notification; ongoing makes it non-dismissable by the user.
     */
    private Notification.Builder getNotificationBuilder(){

        android.app.Notification.Builder builder = new android.app.Notification.Builder(mContext);

        builder.setOngoing(true);

        builder.setPriority(Notification.PRIORITY_HIGH);

        return builder;
    }
    
    /**
     * The support builder gets the same ongoing flag and high priority as the framework builder.
     */
    private NotificationCompat.Builder getNotificationCompatBuilder() {

		android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder( mContext);

		builder.setOngoing(true);

		builder.setPriority(Notification.PRIORITY_HIGH);

		return builder;
	}


    /**
     * Returns PendingIntent for hanging up ongoing phone call. This will typically be used from
     * Notification context.
     */
    private PendingIntent createHangUpOngoingCallPendingIntent(Context context) {
        // FLAG_UPDATE_CURRENT with request code 0 reuses the existing broadcast PendingIntent for
        // this action, replacing its extras.
        final Intent intent = new Intent(ACTION_HANG_UP_ONGOING_CALL);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }



    private void launchInCallUI() {
    	Log.d(this, "launchInCallUI()...");
		// Closing the notification shade first keeps it from covering the activity being started.
		dismissNotificationPanel();
		final Intent incallUiIntent = InCallPresenter.getInstance()
				.getInCallIntent(false);
		mContext.startActivity(incallUiIntent);
    }

    /**
     * Returns a PendingIntent that starts the in-call Activity and shows the in-call screen.
     */
    private PendingIntent createLaunchPendingIntent() {

        // Request code 0 and flags 0 return the same PendingIntent on each call while an equal one
        // exists; it is used both as the content intent and as the full-screen intent.
        final Intent intent = InCallPresenter.getInstance().getInCallIntent(false);

        // PendingIntent that can be used to launch the in-call screen, both from
        // the notification's expanded view and as the full-screen intent.
        PendingIntent inCallPendingIntent =
                PendingIntent.getActivity(mContext, 0, intent, 0);
        return inCallPendingIntent;
    }

    @Override
    public void handleMuteForNotification() { 
    	Log.d(this, "handleMuteForNotification called ");
    	
    	// Mute toggles only for an active shown call; the new state is the opposite of the current
    	// one, and the button image is updated later when onMute arrives.
    	final Call call = getCallToShow(CallList.getInstance());
    	if (call != null) {
    		Log.d(this, "handleMuteForNotification call state: "+call.getState()+" callid: "+call.getCallId()+ "call number: "+call.getNumber());
    		if (call.getState()==Call.State.ACTIVE) {	    		
    			boolean isMuteEnabled = AudioModeProvider.getInstance().getMute();
    			Log.d(this, "handleMuteForNotification isMuteEnabled: "+isMuteEnabled);
    			CallCommandClient.getInstance().mute(!isMuteEnabled);
    		}
    	}
	}

	@Override
	public void handleSpeakerForNotification() {
		Log.d(this, "handleSpeakerForNotification called");
		final Call call = getCallToShow(CallList.getInstance());
    	if (call != null) {
    		Log.d(this, "handleSpeakerForNotification call state: "+call.getState()+" callid: "+call.getCallId()+ "call number: "+call.getNumber());
    		// The toggle runs on a new thread; SPEAKER becomes WIRED_OR_EARPIECE, and any other
    		// mode becomes SPEAKER.
    		if (call.getState()==Call.State.ACTIVE || call.getState()==Call.State.DIALING) {
    			Runnable speakerModeRunnable = new Runnable() { 
            		
                    public void run() { 
                    	int mode = AudioMode.SPEAKER;
                    	if (AudioModeProvider.getInstance().getAudioMode() == AudioMode.SPEAKER) {
                            mode = AudioMode.WIRED_OR_EARPIECE;
                            Log.d(this, "inside run speakerModeRunnable. mode: "+mode);
                        }
                    	CallCommandClient.getInstance().setAudioMode(mode);
                    } 
                }; 
                new Thread(speakerModeRunnable).start();

    		}
    		// A dialing call has no start time yet, so the chronometer is reset and stopped.
    		if(call.getState()==Call.State.DIALING) {
    			clearNotificationTimer();
    		}
    	}
	}
	
	public void cleanUpListeners() {
		Log.d(this,"cleanUpListeners");
		// Stops the chronometer before teardown so a reused layout does not keep counting.
		if(remoteViews != null && DeviceInfo.isSamsung()) {
			Log.d(this,"cleanUpListeners resetting chronometer.");
			clearNotificationTimer();
		}
		if (mNotificationBroadcastReceiver != null) {
			Log.d(this," cleanUpListeners clearing all listeners.");
			AudioModeProvider.getInstance().removeListener(this);
			mNotificationBroadcastReceiver.setActionListener(null);
	    	// The receiver is unregistered and nulled only while it is non-null, so a second call
	    	// does not unregister twice.
	    	mContext.unregisterReceiver(mNotificationBroadcastReceiver);
	    	mNotificationBroadcastReceiver=null;
		 }
		 // The next getInstance builds a new instance that needs setContext and init again.
		 mInstance=null;
	}
	
	@Override
	public void onAudioMode(int newMode) {
		// Updates only the custom layout's speaker image; other devices ignore audio mode changes
		// here.
		if (DeviceInfo.isSamsung()) {
			Log.d(this, "onAudioMode called. newMode: "+newMode);
	        updateSpeakerUI(newMode == AudioMode.SPEAKER); 
		}
    }
	
	@Override
    public void onMute(boolean isMuted) {
		// Updates the mute image and the per-call mute record only when the DeviceInfo check is
		// true.
		if (DeviceInfo.isSamsung()) {
			Log.d("StatusBarNotification", "onMute callback called");
	        updateMuteUI(isMuted); 
		}
    }
	
	@Override
    public void onSupportedAudioMode(int modeMask) {
        
    }
	
	public void updateMuteUI(boolean isMuted) {
		Log.d("StatusBarNotification", "updateMuteUIFromCallCard called isMuted: "+isMuted);
		// With no layout, neither the image nor the per-call mute state changes, and nothing is
		// reposted.
		if (remoteViews != null) {		
	    	if(isMuted){    		
	    		remoteViews.setImageViewResource(R.id.mute_button, R.drawable.ss_notif_mute_btn_background_checked);
	    	}else{
	    		remoteViews.setImageViewResource(R.id.mute_button, R.drawable.ss_notif_mute_btn_background_default);
	    	}
	    	// The state is recorded for the focused call before the repost, so onStateChange can
	    	// restore it when that call returns.
	    	updateMuteStateForCall(isMuted);
	    	updateNotification();
		}
	}
	
	public void updateSpeakerUI(boolean isSpeakerEnabled) {
		Log.d("StatusBarNotification", "updateSpeakerUIFromNotification called isSpeakerEnabled: "+isSpeakerEnabled);
		// Changes the speaker image, then reposts the layout through updateNotification.
		if (remoteViews != null) {
			if(isSpeakerEnabled) {
	    		remoteViews.setImageViewResource(R.id.speaker_button, R.drawable.ss_notif_speaker_btn_background_checked);
	    	}else {
	    		remoteViews.setImageViewResource(R.id.speaker_button, R.drawable.ss_notif_speaker_btn_background_default);
	    	}
	    	updateNotification();
		}
	}

	public void updateNotificationTimer(final Call call) {
		// Does nothing until the call has a recorded start. For example, with a stored base of
		// 50000 and elapsedRealtime now 65000, the chronometer shows 00:15 and keeps counting.
		if (remoteViews!=null && (call!=null) && (mCallDurationList.get(call.getCallId())!=null)) {
			long elapsedTime = mCallDurationList.get(call.getCallId());
			Log.d(this, "updateNotificationTimer elapsedTime: "+elapsedTime);
			remoteViews.setChronometer(R.id.notification_duration, elapsedTime, null, true);
		}
	}
	
	public void clearNotificationTimer() {
		if (remoteViews!=null) {
			// A base of the current time with counting off leaves the chronometer stopped at zero.
			remoteViews.setChronometer(R.id.notification_duration, SystemClock.elapsedRealtime(), null, false);
		}
	}
	@Override
	public void updateBluetoothConnectionStatus(int connectionStatus) {
		
	}
	@Override
	public void notifyCallDisconnected(Call call) {
		// Dropping the start time means a later active state for this id records a fresh base.
		Log.d("StatusBarNotification", "notifyCallDisconnected called. calllist number: "+InCallPresenter.getInstance().getCallList().getNumberOfCalls() + " call id: "+call.getCallId());
		mCallDurationList.remove(call.getCallId());		
	}
	@Override
	public void handleUnholdFromNotification(boolean unHold) {
		Log.d(this, "handleUnholdFromNotification called");
		// A true argument sends a resume command for the active or background call; in both cases
		// the held-call controls are swapped back to speaker and mute.
		Call call = CallList.getInstance().getActiveOrBackgroundCall();
    	if (call!=null) {	
    		if (unHold) {
    			CallCommandClient.getInstance().hold(call.getCallId(), false);
    		}
    	}
    	if (remoteViews!=null) {
    		// GONE frees the unhold button's space, while the held state used INVISIBLE for
    		// speaker and mute, which keeps their space.
    		remoteViews.setViewVisibility(R.id.unHold_button, View.GONE);
        	remoteViews.setViewVisibility(R.id.speaker_button, View.VISIBLE);
        	remoteViews.setViewVisibility(R.id.mute_button, View.VISIBLE);
        	remoteViews.setViewVisibility(R.id.speaker_notification_text, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.mute_notification_text, View.VISIBLE);
    	}	
	}
	public void dismissNotificationPanel() {
		// ACTION_CLOSE_SYSTEM_DIALOGS asks the system to close the notification shade and other
		// system dialogs.
		Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	    mContext.sendBroadcast(it);
	}
	
	private void updateMuteStateForCall(boolean isMuted) {
		Log.d(this, "updateMuteStateForCall called");
		Call call = CallList.getInstance().getCurrentCallInFocus(1);
		if(call != null && mCallMuteStateList != null) {
			Log.d(this, "StatusBarNotifier isMuted: "+isMuted+" callId from list: "+mCallMuteStateList.get(call.getCallId())+" callid: "+call.getCallId()
					+" mute state list has callId: "+mCallMuteStateList.containsKey(call.getCallId()));
			// Writes only when the id has no entry or the stored value differs, so repeated
			// identical updates leave the map alone.
			if (!mCallMuteStateList.containsKey(call.getCallId())
					|| !(isMuted == mCallMuteStateList
							.get(call.getCallId()))) {
				Log.d(this, "StatusBarNotifier isMuted: "+isMuted);
				mCallMuteStateList.put(call.getCallId(), isMuted);
			}
		}
	}
	
	/**
	 * schedule, getState and clear form the timer contract that updateInCallNotification relies
	 * on; FIRED stays set until clear is called.
	 */
	private interface NotificationTimer {
        public static enum State { SCHEDULED, FIRED, CLEAR };

        public State getState();
        public void schedule();
        public void clear();
    }
}
