/*
 * Brings up the app's calling and messaging engine: it loads the native media libraries once per
 * process, sets process-wide codec and media defaults, and then starts a fixed set of lazily
 * created services. A caller can start everything at once with start(), or in two steps with
 * startPhase1() and then startPhase2(). Teardown goes through stop(), or through stopPhase2() for
 * the second group only. Each of these start and stop methods is synchronized on the single
 * instance that getInstance() returns. They share the mStarted, mStarting and phase flags, which
 * decide whether a later call does any work or returns true at once.
 */
package com.selnevan.ello.ngn;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.CountryCodes;
import com.selnevan.ello.activation.ServiceDiscovery;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.mmslib.MMSApnSettings;
import com.selnevan.ello.ngn.media.NgnProxyPluginMgr;
import com.selnevan.ello.ngn.services.INgnCacheService;
import com.selnevan.ello.ngn.services.INgnCallService;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnContactService;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.services.INgnLocationService;
import com.selnevan.ello.ngn.services.INgnMessagingService;
import com.selnevan.ello.ngn.services.INgnNetworkService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.services.INgnSoundService;
import com.selnevan.ello.ngn.services.impl.NgnCacheService;
import com.selnevan.ello.ngn.services.impl.NgnCallService;
import com.selnevan.ello.ngn.services.impl.NgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnContactService;
import com.selnevan.ello.ngn.services.impl.NgnDatabaseService;
import com.selnevan.ello.ngn.services.impl.NgnLocationService;
import com.selnevan.ello.ngn.services.impl.NgnMessagingService;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.services.impl.NgnSoundService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.services.messaging.IIxvoliaMessagingService;
import com.selnevan.ello.services.messaging.impl.IxvoliaMessagingService;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RCSMessageHandler;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.ProxyAudioConsumer;
import org.doubango.tinyWRAP.ProxyAudioProducer;
import org.doubango.tinyWRAP.ProxyVideoConsumer;
import org.doubango.tinyWRAP.ProxyVideoProducer;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tmedia_pref_video_size_t;
import org.doubango.tinyWRAP.tmedia_profile_t;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.doubango.utils.AndroidUtils;

public class NgnEngine {

	private static final String TAG = "SmartChat:NgnEngine";
	/**
	 * Protected, together with the constructor, so a subclass can create its own instance and
	 * store it here before getInstance() is first called.
	 */
	protected static NgnEngine sInstance = null;

	/**
	 * Guards initialize2() so the native libraries are loaded and the plugins are registered only
	 * once per process.
	 */
	private static boolean sInitialized = false;


	/**
	 * Cleared only by stop() and stopPhase2(). The start methods check this flag or a phase flag
	 * to decide whether to do any work.
	 */
	private boolean mStarted;
	private boolean mStarting;

	private INgnConfigurationService mConfigurationService;
	private INgnNetworkService mNetworkService;
	private INgnContactService mContactService;
	private INgnSipService mSipService;
	private INgnSoundService mSoundService;
	private INgnMessagingService mMessagingService;
	private INgnCallService mCallService;
	private INgnDatabaseService mDatabaseService;
	private INgnLocationService mLocationService;
	private INgnCacheService mCacheService;
	private IIxvoliaMessagingService mIxvoliaMessagingService;
	private RCSMessageHandler mMessageHandler;
	/**
	 * Stays null when no application Context existed at construction; stop() and stopPhase2()
	 * check for null before cancelling notifications.
	 */
	private final NotificationManager mNotifManager;

	/**
	 * Built once, when the class loads, from the package name. For a package named a.b the value
	 * is /data/data/a.b, and LIBS_FOLDER becomes /data/data/a.b/lib, where every System.load below
	 * looks.
	 */
	private static final String DATA_FOLDER = String.format("/data/data/%s", NgnApplication.getPackageName());
	private static final String LIBS_FOLDER = String.format("%s/lib", DATA_FOLDER);
	/**
	 * Phase flags for the split start; start() also sets them, so the isPhase accessors report
	 * consistently whichever start path was used.
	 */
	private boolean mPhase1Started;
	private boolean mPhase1Starting;
	private boolean mPhase2Starting;
	private boolean mPhase2Started;

	/**
	 * Loads the native code and registers the media plugins before any SIP or media call is made.
	 * Both start() and startPhase1() call it, but it does work only on the first successful run.
	 */
	private static void initialize2(){         		
		if(!sInitialized){
			// The utils library is loaded before either wrapper library; the wrapper library is
			// loaded before any SipStack or MediaSessionMgr call below.
			System.load(String.format("%s/%s", LIBS_FOLDER, "libutils_armv5te.so"));

			KinLog.d(TAG, "CPU_Feature : "+ AndroidUtils.getCpuFeatures());

			// Picks the ARMv7-A build of the wrapper when the CPU reports NEON, and the ARMv5TE
			// build otherwise; only one of the two is ever loaded.
			if(NgnApplication.isCpuNeon()){
				KinLog.i(TAG,"isCpuNeon() = YES");
				System.load(String.format("%s/%s", LIBS_FOLDER, "libtinyWRAP_armv7-a.so"));
			}
			else {
				KinLog.i(TAG,"isCpuNeon() = NO");
				System.load(String.format("%s/%s", LIBS_FOLDER, "libtinyWRAP_armv5te.so"));
			}

			// Initialize the engine
			NgnEngine.initialize();

			// When OpenSL ES is supported, audio goes through a native plugin loaded from a file;
			// otherwise the Java proxy audio producer and consumer are registered instead. Video
			// always uses the proxy plugins.
			if(NgnApplication.isSLEs2Supported()){
				// Load the OpenSL ES audio plugin
				String pluginPath = String.format("%s/%s", LIBS_FOLDER, "libplugin_audio_opensles_armv5te.so");
				// Any result below 2 counts as a failure and throws. Because sInitialized is set
				// only at the end, a throw leaves it false, and the next call begins again from
				// the first System.load.
				if(MediaSessionMgr.registerAudioPluginFromFile(pluginPath)<2){
					throw new RuntimeException("Failed to register audio plugin with path="+pluginPath);
				}
				KinLog.i(TAG,"Using OpenSL ES audio driver"); 				
				
			}
			else{
				KinLog.i(TAG,"Audioproducer");
				ProxyAudioProducer.registerPlugin();
				KinLog.i(TAG,"Audioconsumer");
				ProxyAudioConsumer.registerPlugin();

			}			
			
			KinLog.i(TAG,"videoproducer");

			ProxyVideoProducer.registerPlugin();
			KinLog.i(TAG,"videoconsumer");

			ProxyVideoConsumer.registerPlugin();
			KinLog.i(TAG, "sip stack initialize");

			// Initialize SIP Stack
			SipStack.initialize();
			KinLog.i(TAG, "proxy  plugin initialize");

			//Initialize Proxy PLugin middleware
			NgnProxyPluginMgr.Initialize();

			KinLog.i(TAG,"NgnEngine initialize2 Exit");
			// Set only after every step above has completed.
			sInitialized = true;
		}
	}

	/**
	 * Sets process-wide SIP and media defaults, which sessions created later pick up. It reads
	 * configuration through getInstance(), so it creates the engine and its configuration service
	 * if they do not exist yet.
	 */
	public static void initialize(){
		SipStack.initialize();

		KinLog.i(TAG,"NgnEngine Enter");

		// Set codecs
		int prio = 0;

		KinLog.i(TAG,"NgnEngine start setCodecPriority");

		// Each call takes the current prio and then increments it, so priorities follow call
		// order: G.722 gets 0, Speex wideband gets 1, and so on, up to H.261, which gets 17 (18
		// codecs in all).
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_g722,prio++);//start from 0
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_speex_wb,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_speex_uwb,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_speex_nb,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_pcma,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_pcmu,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_ilbc,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_gsm,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_amr_nb_oa,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_amr_nb_be,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_g729ab,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_h264_bp,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_h264_mp,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_vp8,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_mp4ves_es,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_theora,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_h263,prio++);
		SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_h261,prio++);
		
		KinLog.i(TAG,"NgnEngine complete setCodecPriority");
		
		
		///mediasession mgr

		INgnConfigurationService mConfigurationService = NgnEngine.getInstance().getConfigurationService();
		KinLog.i(TAG,"MediaSesionMgr-DefaultProfile");
		// The stored string is turned into the enum constant through valueOf by name, so the
		// stored value, or the default, must be exactly a constant's name.
		MediaSessionMgr.defaultsSetProfile(tmedia_profile_t.valueOf(mConfigurationService.getString("MEDIA_PROFILE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		                                   NgnConfigurationEntry.DEFAULT_MEDIA_PROFILE)));
		KinLog.i(TAG,"MediaSesionMgr-DefaultSetMedia");
		// Audio and video is the default media type, set regardless of any configuration.
		MediaSessionMgr.defaultsSetMediaType(twrap_media_type_t.twrap_media_audiovideo);
		KinLog.i(TAG,"MediaSesionMgr-DefaultSetPrefVidedSize");
		MediaSessionMgr.defaultsSetPrefVideoSize(tmedia_pref_video_size_t.valueOf(mConfigurationService.getString("QOS_PREF_VIDEO_SIZE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		                                         NgnConfigurationEntry.DEFAULT_QOS_PREF_VIDEO_SIZE)));
		KinLog.i(TAG,"MediaSesionMgr-DefaultSetRTPMode");
		MediaSessionMgr.defaultsSetSRtpMode(tmedia_srtp_mode_t.valueOf(mConfigurationService.getString("SECURITY_SRTP_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		                                    NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_MODE)));
		KinLog.i(TAG,"MediaSesionMgr-DefaultSetICEEnabled");
		MediaSessionMgr.defaultsSetIceEnabled(mConfigurationService.getBoolean("NATT_USE_ICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		                                      false));
		KinLog.i(TAG,"NgnEngine: start reading preference");
		// Audio/Echo
		boolean aec = mConfigurationService.getBoolean("GENERAL_AEC.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		              true);
		boolean echo_tail_adaptive = mConfigurationService.getBoolean("GENERAL_USE_ECHO_TAIL_ADAPTIVE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		                             true);
		boolean vad = mConfigurationService.getBoolean("GENERAL_VAD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		                                               false);
		boolean nr = mConfigurationService.getBoolean("GENERAL_NR.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		                                              true);
		int echo_tail = mConfigurationService.getInt("GENERAL_ECHO_TAIL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
		                NgnConfigurationEntry.DEFAULT_GENERAL_ECHO_TAIL);

		KinLog.d(TAG, "Configure AEC["+aec+"/"+echo_tail+"] AEC_TAIL_ADAPT["+echo_tail_adaptive+"] NoiseSuppression["+nr+"], Voice activity detection["+vad+"]");

		// With AEC on, the configured echo tail is applied and the skew is set to 0. With AEC off,
		// suppression is disabled, the tail is forced to 0 and the skew is not set.
		if(aec){
			KinLog.i(TAG,"MediaSesionMgr-DefaultSetEchoSupp");
			MediaSessionMgr.defaultsSetEchoSuppEnabled(true);
			KinLog.i(TAG,"MediaSesionMgr-DefaultSetEchoTail");
			MediaSessionMgr.defaultsSetEchoTail(echo_tail);
			
			KinLog.i(TAG,"MediaSesionMgr-DefaultSetEchoSkew");
			MediaSessionMgr.defaultsSetEchoSkew(0L);
			KinLog.i(TAG,"MediaSesionMgr-DefaultSetEchoskew done");
		}
		else{
			KinLog.i(TAG,"MediaSesionMgr-DefaultSetEchoSupp");
			MediaSessionMgr.defaultsSetEchoSuppEnabled(false);
			KinLog.i(TAG,"MediaSesionMgr-DefaultSetEchoTail 0");
			MediaSessionMgr.defaultsSetEchoTail(0);
		}
		KinLog.i(TAG,"MediaSesionMgr-DefaultSetAgcEnabled");
		// AGC
		MediaSessionMgr.defaultsSetAgcEnabled(true);
		KinLog.i(TAG,"MediaSesionMgr-defaultsSetVadEnabled");
		// VAD
		MediaSessionMgr.defaultsSetVadEnabled(vad);
		KinLog.i(TAG,"MediaSesionMgr-defaultsSetNoiseSuppEnabled");
		// NR
		MediaSessionMgr.defaultsSetNoiseSuppEnabled(nr);
		KinLog.i(TAG,"MediaSesionMgr-defaultsSetJbMargin");
		// Jitter buffer
		MediaSessionMgr.defaultsSetJbMargin(100);
		KinLog.i(TAG,"MediaSesionMgr-defaultsSetJbMaxLateRate");
		MediaSessionMgr.defaultsSetJbMaxLateRate(1);
		// RTP/RTCP
		KinLog.i(TAG,"MediaSesionMgr-defaultsSetRtcpEnabled");
		MediaSessionMgr.defaultsSetRtcpEnabled(true);
		KinLog.i(TAG,"MediaSesionMgr-defaultsSetRtcpMuxEnabled");
		MediaSessionMgr.defaultsSetRtcpMuxEnabled(true);
		
		KinLog.i(TAG,"NgnEngine() MediaSesionMgr-Exit");
		
	}

	/**
	 * Creates the instance on the first call and then keeps returning that same object; the
	 * constructor only looks up the notification service and starts nothing.
	 */
	public static NgnEngine getInstance(){
		if(sInstance == null){
			sInstance = new NgnEngine();
		}
		return sInstance;
	}

	/**
	 * Gets the NotificationManager from the application Context when one exists. Every service
	 * field stays null until its getter is first called.
	 */
	protected NgnEngine(){
		Context context = NgnApplication.getContext();
		if (context != null) {
			mNotifManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		} else
			mNotifManager = null;
	}

	/**
	 * Full, single-step start. It runs phase-1 and then phase-2 service starts in a single call
	 * and updates the phase flags as it goes. It returns the combined result of all the service
	 * starts.
	 */
	public synchronized boolean start()
	{
		 KinLog.i(TAG,"engine start");

		// Returns true whenever the engine is marked started, including after startPhase1() alone,
		// since startPhase1() also sets mStarted.
		if (mStarted) {
			KinLog.i(TAG,"engine already started");
			return true;
		}

		KinLog.i(TAG,"Engine is not yet started, start the engine");
		AppLibIntf.mAppInstance.stopSystemExitTimer();
		// Native libraries must be present before the SIP and sound services start below.
		initialize2();

		mStarting = true;
		mPhase1Starting = true;
		mPhase1Started = false;				
		PackageManager pm = NgnApplication.getContext()
				.getPackageManager();
		final ComponentName compName = new ComponentName(
		NgnApplication.getContext(), GlobalBroadcastReceiver.class);
		// The global broadcast receiver is enabled before the services start; stop() disables it
		// again.
		pm.setComponentEnabledSetting(compName,
		PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		PackageManager.DONT_KILL_APP);

		boolean success = true;
		// Uses a non-short-circuit &, so every service's start() still runs after an earlier one
		// fails; success ends up true only if all of them returned true.
		success = success & getConfigurationService().start();
		success = success & getNetworkService().start();  
		success = success & getSipService().start();
		success = success & getSoundService().start();
		
		// The first four services count as phase 1, so the isPhase1 accessors report done before
		// the phase-2 services are started.
		mPhase1Starting = false;
		mPhase1Started = true;
		mPhase2Starting = true;
		mPhase2Started = false;				

		success = success & getContactService().start();
		success = success & getDatabaseService().start();
		success = success & getIxvoliaMessagingService().start();
        success = success & getMessageHandler().start();
		success = success & getLocationService().start();
		
		NgnApplication.setDeviceWidthAndHeight(NgnApplication
				.getContext());
		
		AppLibIntf.mAppInstance.clearNotifications(NgnApplication.getContext());
		AppLibIntf.mAppInstance.clearActiveCallNotifications(NgnApplication.getContext());
			
		// The loading, the upgrade handling, the native-service start, the started broadcast and
		// the MMS setup run only when every service started.
		if (success) {
			KinLog.i(TAG,"Loading services");
			getContactService().load();
			getIxvoliaMessagingService().load();

			// Initialize Emoticon parser
			AppLibIntf.mAppInstance.initEmoticonsParser(NgnApplication.getContext());

			KinLog.i(TAG,"Loading finished");
			FeaturesUtil.setDefaultValuesForWifiCalling();
			FeaturesUtil.setDefaultValuesForHomeLineCalling();
			
			// Applies the stored log level, or its default when none is stored.
			int logValue = NgnEngine.getInstance()
			.getConfigurationService()
			.getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					NgnConfigurationEntry.DEFAULT_LOG_LEVEL_SETTINGS);
			
			//To set log level 
			AppLibIntf.mAppInstance.setLogLevel(logValue);

		    SharedPreferences pref = NgnApplication.getContext().getSharedPreferences
					("com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", Context.MODE_PRIVATE);
		    // Whether the engineering-menu key exists in the shared preference file, checked
		    // without reading its value.
		    boolean isConfigPresent = pref.contains("ELLO_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry");

			String currAppVerNameFromPref = Engine.getInstance().getConfigurationService().
    				getString("ELLO_APP_VERSION_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_ELLO_APP_VERSION_NAME);

            KinLog.d(TAG, "currAppVerNameFromPref : " + currAppVerNameFromPref + " isConfigPresent : " + isConfigPresent);
		    
		    String appversionName = NgnApplication.getVersionName();
		    // Runs the one-time upgrade save only when the version name contains "3.2" or "3.3",
		    // the stored version name is null, and the engineering-menu key is absent. The check
		    // happens before UpdateAppVersionName below.
		    if((appversionName.contains("3.2") || appversionName.contains("3.3")) &&  currAppVerNameFromPref == null && !isConfigPresent)
		    {
		    	NgnApplication.saveConfigurationOnAppUpgrade();
		    }
		
		    NgnApplication.UpdateAppVersionName(NgnApplication.getContext(), NgnApplication.getVersionName());
		    
		    // Clears the first-launch flag after every successful start; commit() then saves the
		    // change.
		    Engine.getInstance().getConfigurationService().putBoolean("ELLO_APP_FIRST_TIME_LAUNCH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry"
    				,false); 
		    Engine.getInstance().getConfigurationService().commit();
		    
		    
		    // The native service class comes from getNativeServiceClass(), so a subclass that
		    // overrides it changes which service is started here and stopped in stop().
		    NgnApplication.getContext().startService(new Intent(NgnApplication.getContext(), getNativeServiceClass()));		
			sendEngineStartedBroadcast();
			// Initialize MMS Settings
			initMMSLib();
			// MMS setup and the country map are filled only after the started broadcast has been
			// sent.
			CountryCodes.fillCountryMap();
			
		} else
			KinLog.w(TAG,"Failed to start services");
			
		// These flags are set whether or not success is true, so after a failed run later calls to
		// start() return true at once until stop() clears mStarted.
		mPhase2Starting = false;
		mPhase2Started = true;								
		mStarted = true;
		mStarting = false;
		return success;
	}

	/**
	 * Announces that the engine has started through a broadcast with the NativeService state
	 * action and a started extra of true. start(), startPhase1() and startPhase2() all call it.
	 */
	private void sendEngineStartedBroadcast(){
		KinLog.i(TAG," notifyServiesAreStarted : ");
	
		final Intent intent = new Intent(NativeService.ACTION_STATE_EVENT);
		intent.putExtra("started", true);
	
		NgnApplication.getContext().sendBroadcast(intent);
	}
	
	/**
	 * Stops every service that start() starts, then stops the native service and clears the
	 * notifications. It returns true at once when the engine is not marked started.
	 */
	public synchronized boolean stop() {
		 KinLog.i(TAG,"engine stop");

		if (!mStarted) {
			KinLog.i(TAG,"engine not started");
			return true;
		}

		// Disable broadcast receiver
		final PackageManager pm = NgnApplication.getContext().getPackageManager();
		final ComponentName compName = new ComponentName(NgnApplication.getContext(), GlobalBroadcastReceiver.class);
		// Disabling the receiver first means it gets no further broadcasts while the services shut
		// down.
		pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		boolean success = true;

		// The stop order differs from the start order: configuration stops first and the network
		// service stops after SIP and sound. As in start(), & lets every stop() run even after a
		// failure.
		success = success & getConfigurationService().stop();
		success = success & getContactService().stop();
		success = success & getSipService().stop();
		success = success & getSoundService().stop();
		success = success & getNetworkService().stop();
		success = success & getDatabaseService().stop();
		success = success & getIxvoliaMessagingService().stop();
        success = success & getMessageHandler().stop();
		success = success & getLocationService().stop();
		ServiceDiscovery.getDiscoveryServiceInst().stopGCMService();
		if(!success)
			KinLog.w(TAG,"Failed to stop services");

		
		// stopService returns whether a running service was stopped; the result is only logged and
		// does not affect the return value.
		boolean nativeserviceGotStopped = NgnApplication.getContext().stopService(
				new Intent(NgnApplication.getContext(), getNativeServiceClass()));
		
		KinLog.d(TAG, "isNativeserviceStopped: " + nativeserviceGotStopped);
		
		
		AppLibIntf.mAppInstance.clearNotifications(NgnApplication.getContext());
		AppLibIntf.mAppInstance.clearActiveCallNotifications(NgnApplication.getContext());
			
		// cancelAll runs after the app-level clears, which also removes notifications that those
		// calls did not cover.
		if(mNotifManager!=null){
			mNotifManager.cancelAll();
		}

		// mStarted and the phase flags are cleared, so start(), startPhase1() and startPhase2()
		// start the services again after stop().
		mStarted = false;
		mPhase1Started = false;
		mPhase2Started = false;


		return success;
	}

	public boolean isStarted(){
		return mStarted;
	}

	public boolean isStarting(){
		return mStarting;
	}

	/**
	 * Each getter below creates its service on first use without starting it; starting is left to
	 * start() or the phase methods.
	 */
	public INgnConfigurationService getConfigurationService(){
		if(mConfigurationService == null){
			mConfigurationService = new NgnConfigurationService();
		}
		return  mConfigurationService;
	}

	public INgnNetworkService getNetworkService(){
		if(mNetworkService == null){
			mNetworkService = new NgnNetworkService();
		}
		return mNetworkService;
	}

	public INgnContactService getContactService(){
		if(mContactService == null){
			mContactService = new NgnContactService();
		}
		return this.mContactService;
	}

	public INgnSipService getSipService(){
		if(mSipService == null){
			mSipService = new NgnSipService();
		}
		return mSipService;
	}

	public INgnSoundService getSoundService(){
		if(mSoundService == null){
			mSoundService = new NgnSoundService();
		}
		return this.mSoundService;
	}

	/**
	 * The messaging, call and cache services are never started or stopped by any method in this
	 * class; their getters only create them.
	 */
	public INgnMessagingService getMessagingService(){
		if(mMessagingService == null){
			mMessagingService = new NgnMessagingService();
		}
		return this.mMessagingService;
	}

	public INgnCallService getCallService(){
		if(mCallService == null){
			mCallService = new NgnCallService();
		}
		return this.mCallService;
	}

	public INgnDatabaseService getDatabaseService(){
		if(mDatabaseService == null){
			mDatabaseService = new NgnDatabaseService();
		}
		return this.mDatabaseService;
	}
	
	public INgnLocationService getLocationService(){
		if(mLocationService == null){
			mLocationService = new NgnLocationService();
		}
		return this.mLocationService;
	}
	
	public INgnCacheService getCacheService(){
		if(mCacheService == null){
			mCacheService = new NgnCacheService();
		}
		return this.mCacheService;
	}
	
	public RCSMessageHandler getMessageHandler(){
		if(mMessageHandler == null){
			mMessageHandler = new RCSMessageHandler();
		}
		return this.mMessageHandler;
	
	}
	
	public IIxvoliaMessagingService getIxvoliaMessagingService(){
		if(mIxvoliaMessagingService == null){
			mIxvoliaMessagingService = new IxvoliaMessagingService();
		}
		return this.mIxvoliaMessagingService;
	}
	
	/**
	 * Public and overridable, so a subclass can return its own NgnNativeService subclass.
	 */
	public Class<? extends NgnNativeService> getNativeServiceClass(){
		KinLog.i(TAG,"getNativeServiceClass");
		return NgnNativeService.class;
	}
	/**
	 * First half of a split start: loads native libraries and starts configuration, network, SIP,
	 * sound and location. Returns true at once once phase 1 has started, until stop() runs.
	 */
	public synchronized boolean startPhase1()
	{
		 KinLog.i(TAG,"engine startPhase1");

		if (mPhase1Started) {
			KinLog.i(TAG,"engine phase 1 already started");
			return true;
		}

		KinLog.i(TAG,"Phase 1 of Engine is not yet started, start the engine");
		initialize2();

		mPhase1Starting = true;
		mStarting = true;
		// mStarted is cleared while phase 1 runs and set again at the end, so isStarted() reports
		// false during the start.
		mStarted = false;			
		
		final PackageManager pm = NgnApplication.getContext().getPackageManager();
		final ComponentName compName = new ComponentName(NgnApplication.getContext(), GlobalBroadcastReceiver.class);
		pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		
		boolean success = true;
		success = success & getConfigurationService().start();
		success = success & getNetworkService().start();
		success = success & getSipService().start();
		success = success & getSoundService().start();
		
		// In this path the location service starts with phase 1, but in start() it starts with
		// phase 2.
		success = success & getLocationService().start();
		AppLibIntf.mAppInstance.initEmoticonsParser(NgnApplication.getContext());
		
		if(!success){
			KinLog.w(TAG,"Failed to start first phase of engine");
		}		
		
		// The broadcast is sent even when a service failed, unlike start() and startPhase2(),
		// which send it only on success.
		sendEngineStartedBroadcast();
		mPhase1Started = true;				
		mPhase1Starting = false;
		mStarting = false;
		mStarted = true;
		return success;
	}	
	
/**
 * Starts the second group of services and finishes setup. It does not load native libraries
 * itself, since initialize2() runs only from start() and startPhase1(). It returns at once once
 * phase 2 has started, until stop() or stopPhase2() clears the flag.
 */
public synchronized boolean startPhase2() {
		KinLog.i(TAG,"engine startPhase2");
		
		if (mPhase2Started) {
			KinLog.i(TAG,"engine phase 2 already started");
			return true;
		}

		KinLog.i(TAG,"Phase 2 of Engine is not yet started, start the engine");
		
		mPhase2Starting = true;				
		mStarting = true;
		mStarted = false;			
		
		final PackageManager pm = NgnApplication.getContext().getPackageManager();
		final ComponentName compName = new ComponentName(NgnApplication.getContext(), GlobalBroadcastReceiver.class);
		pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		
		boolean success = true;
		// Same non-short-circuit & as in start(): every phase-2 service's start() runs even after
		// an earlier failure.
		success = success & getContactService().start();
		success = success & getDatabaseService().start();
		success = success & getIxvoliaMessagingService().start();
        success = success & getMessageHandler().start();	
		NgnApplication.setDeviceWidthAndHeight(NgnApplication
				.getContext());
		
		AppLibIntf.mAppInstance.clearNotifications(NgnApplication.getContext());
		AppLibIntf.mAppInstance.clearActiveCallNotifications(NgnApplication.getContext());
			
		// Unlike start(), this path does not initialize the MMS library or fill the country map.
		if (success) {
			KinLog.i(TAG,"Loading phase 2 services");
			getContactService().load();
			getIxvoliaMessagingService().load();
			FeaturesUtil.setDefaultValuesForWifiCalling();
			FeaturesUtil.setDefaultValuesForHomeLineCalling();
			
			// The log level here comes from the debuggable flag, not from the stored log-level
			// setting that start() uses.
			if(KinLog.isDebuggableFlagEnabled()){
				AppLibIntf.mAppInstance.setLogLevelSetting(true);
			}else{
				AppLibIntf.mAppInstance.setLogLevelSetting(false);
			}
			
		    SharedPreferences pref = NgnApplication.getContext().getSharedPreferences
					("com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", Context.MODE_PRIVATE);
		    boolean isConfigPresent = pref.contains("ELLO_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry");

			String currAppVerNameFromPref = Engine.getInstance().getConfigurationService().
    				getString("ELLO_APP_VERSION_NAME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_ELLO_APP_VERSION_NAME);

            KinLog.d(TAG, "currAppVerNameFromPref : " + currAppVerNameFromPref + " isConfigPresent : " + isConfigPresent);
		    
		    String appversionName = NgnApplication.getVersionName(); 		    
		    // Same upgrade condition as in start(): a version name containing "3.2" or "3.3", a
		    // null stored version name, and no engineering-menu key.
		    if((appversionName.contains("3.2") || appversionName.contains("3.3")) &&  currAppVerNameFromPref == null && !isConfigPresent)
		    {
		    	NgnApplication.saveConfigurationOnAppUpgrade();
		    }
		
		    NgnApplication.UpdateAppVersionName(NgnApplication.getContext(), NgnApplication.getVersionName());
		    
		    Engine.getInstance().getConfigurationService().putBoolean("ELLO_APP_FIRST_TIME_LAUNCH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry"
    				,false); 
		    Engine.getInstance().getConfigurationService().commit();		    
			
			KinLog.i(TAG,"Loading phase 2 finished");
			
			NgnApplication.getContext().startService(new Intent(NgnApplication.getContext(), getNativeServiceClass()));
			sendEngineStartedBroadcast();			
		} else
			KinLog.w(TAG,"Failed to start phase 2 of services");
		
		// Set whether or not success is true, so a failed phase 2 is not retried until
		// stopPhase2() or stop() clears the flag.
		mPhase2Started = true;				
		mPhase2Starting = false;
		mStarting = false;
		mStarted = true;
		return success;
	}

	
	// Initialize MMS Settings
	public static void initMMSLib(){
		 // Reads six MMS settings from configuration and passes them to the app-level MMS setup.
		 // The MMSC URL falls back to an empty string; the other five use their own defaults. It
		 // is static and reaches configuration through getInstance().
		 KinLog.i(TAG,"initMMSLib");
		
		INgnConfigurationService ngnConfigService = NgnEngine.getInstance().getConfigurationService();
		
		String mmscURL = ngnConfigService.getString("MMSC_URL_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
		String mmsProxy = ngnConfigService.getString("MMS_PROXY_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMS_PROXY_CONFIG_SETTINGS);
		int mmsPort = ngnConfigService.getInt("MMS_PORT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMS_PORT_CONFIG_SETTINGS);
		int mmsMaxFileSize = ngnConfigService.getInt("MMS_MAX_FILE_SIZE_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS);
		boolean autoRetriveSettings = ngnConfigService.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
		boolean autoRoamingRetriveSettings = ngnConfigService.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		 
		 KinLog.i(TAG, "mmscURL: " + mmscURL + " mmsProxy: " + mmsProxy + " mmsPort: " + mmsPort + " mmsMaxFileSize: " + mmsMaxFileSize +
				" autoRetriveSettings: " + autoRetriveSettings + " autoRoamingRetriveSettings: " + autoRoamingRetriveSettings);
		 
		 if( mmscURL != null && !mmscURL.equals(""))
		 {
		 }

		 // The values are passed on exactly as read, including an empty URL when none is stored.
		 AppLibIntf.mAppInstance.initMMSLib(NgnApplication.getContext(),
				 mmscURL, mmsProxy, mmsPort, mmsMaxFileSize, autoRetriveSettings,
                 autoRoamingRetriveSettings);
		 		 
	}
	
	/**
	 * Maps the device's current mobile country and network codes to a fixed MMS APN constant. It
	 * returns null for any pair that is not listed.
	 */
	public static MMSApnSettings getAPNSettingsFromDevice()
	{
		 KinLog.i(TAG,"getAPNSettingsFromDevice");
		
		 MMSApnSettings mmsAPNSettings  = null;
		 // Both codes come from the resource Configuration, so they reflect the configuration the
		 // app's resources were resolved with.
		 int mcc = NgnApplication.getContext().getResources().getConfiguration().mcc;
		 int mnc = NgnApplication.getContext().getResources().getConfiguration().mnc;
		 KinLog.i(TAG,"mcc : " + mcc + " mnc : "  + mnc);
		 // Each branch needs both codes to match. For example, mcc 404 with mnc 45 matches the
		 // last branch, while mcc 404 with mnc 46 matches none and returns null.
		 if( mcc==310 && mnc==410)
		 {
			mmsAPNSettings = MMSApnSettings.ATT310410;
		 }
		 else if( mcc==310 && mnc==120)
		 {
			mmsAPNSettings = MMSApnSettings.SprintApn310120;
		 }
		 else if( mcc==310 && mnc==260) 
		 {
			 mmsAPNSettings = MMSApnSettings.TMobileApn310260;
		 }
		 else if( mcc==310 && mnc==10) 
		 {
			 mmsAPNSettings = MMSApnSettings.VerizonApn310012;
		 }
		 else if( mcc==404 && mnc==86) 
		 {
			 mmsAPNSettings = MMSApnSettings.Vodafone404086;
		 }
		 else if( mcc==404 && mnc==45) 
		 {
			 mmsAPNSettings = MMSApnSettings.Airtel404045;
		 }
		 
		 return mmsAPNSettings;
	}
	
	/**
	 * Each phase accessor logs its value on every call before returning it.
	 */
	public boolean isPhase1Started()
	{	KinLog.i(TAG,"isPhase1Started: " + mPhase1Started);
		return mPhase1Started;
	}
	
	public boolean isPhase2Started()
	{
		KinLog.i(TAG,"isPhase2Started: " + mPhase2Started);
		return mPhase2Started;
	}
	
	public boolean isPhase1Starting()
	{
		KinLog.i(TAG,"isPhase1Starting: " + mPhase1Starting);
		return mPhase1Starting;
	}
	
	public boolean isPhase2Starting()
	{
		KinLog.i(TAG,"isPhase2Starting: " + mPhase2Starting);
		return mPhase2Starting;
	}
	/**
	 * Stops only the contact, database and messaging services, plus the discovery service's GCM
	 * service, the native service and the notifications. The phase-1 services keep running, and
	 * mPhase1Started stays true.
	 */
	public synchronized boolean stopPhase2()
	{
		KinLog.i(TAG,"engine stopPhase2");

		// The guard uses mStarted, not mPhase2Started, so the call returns at once whenever the
		// engine is not marked started.
		if (!mStarted) {
			KinLog.i(TAG,"engine not started");
			return true;
		}
		
		boolean success = true;

		// Each stop() runs even after an earlier failure, because & does not short-circuit.
		success = success & getContactService().stop();
		success = success & getDatabaseService().stop();
		success = success & getIxvoliaMessagingService().stop();
		ServiceDiscovery.getDiscoveryServiceInst().stopGCMService();
		if(!success){
			KinLog.w(TAG,"Failed to stop services");
		}
		
		boolean nativeserviceGotStopped = NgnApplication.getContext().stopService(
				new Intent(NgnApplication.getContext(), getNativeServiceClass()));
		
		KinLog.d(TAG, "isNativeserviceStopped: " + nativeserviceGotStopped);
		if(mNotifManager!=null){
			mNotifManager.cancelAll();
		}
	
		// Clearing mPhase2Started lets a later startPhase2() run again. Because mPhase1Started is
		// left set, startPhase1() still returns at once.
		mPhase2Starting = false;
		mPhase2Started = false;
		mStarted = false;			
		
		return success;
	}

}
