/*
 * Runs a phone dialer screen: it collects digits from a keypad, lists the contacts whose numbers
 * match what has been typed, and places the call over Wi-Fi, the home line or the cellular
 * network. Each key press appends to numberDialed, copies it into the formatted text field through
 * setText, plays a key tone and rebuilds the adapter rows with searchInDB; emptying the number
 * restores the full grouped list from initializeSearchList. The call key routes through onClick to
 * makeElloCall or callDefaultMOCall. callDefaultMOCall sets callIntiated so the next onStart
 * closes the screen, while makeElloCall usually finishes the screen itself after handing the call
 * to a service or another screen. A broadcast receiver and a main-thread Handler keep the call
 * button icon in step with Wi-Fi calling state, and each enable message starts a background lookup
 * that fills the static countryRegionCode used to convert numbers to E.164.
 */
package com.sellalor.wificall.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sellalor.wificall.R;
import com.sellalor.wificall.incallui.TelephoneService;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CountryCodes;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnLocationService;
import com.selnevan.ello.ngn.services.impl.NgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click and long-click listener, so every keypad key shares one onClick
 * switch and one onLongClick switch keyed on the view id; ids not handled there do nothing, and
 * onLongClick returns false for them.
 */
public class SmartChatDialer extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener {

    /*Log Tag*/
    private static final String TAG = "SmartChat::SmartChatDialer";

    /**
     * HOMELINE_CALLING and CELLULAR_CALLING are positions in the home-line choice menu built in
     * onClick: 0 is the home line entry and 1 the own mobile line entry, matching the order of
     * menuItem there.
     */
    private static final int HOMELINE_CALLING = 0;
    private static final int CELLULAR_CALLING = 1;
    private static final int WIFI_CALLING = 1;

    /**
     * These are message codes sent to myViewUpdateHandler by updateWiFiCallingButton. ENABLE swaps
     * in the Wi-Fi icon and starts the country lookup, and DISABLE restores the plain icon.
     */
    private static final int WIFI_CALLING_ENABLE = 0;
    private static final int WIFI_CALLING_DISABLE = 1;

    /**
     * Set once a call intent has been sent, for a cellular call or for voicemail. The next onStart
     * clears it, may open the contact's detail screen and then finishes this activity.
     */
    private boolean callIntiated = false;
    /**
     * Static, so it is shared by every instance of this activity; mSipReceiver ignores broadcasts
     * unless it is false. onCreate, onStart, onResume and onDestroy all set it to false.
     */
    private static boolean isActivityFinished = false;
    /**
     * One adapter is reused by both search methods, which clear and refill it; its
     * prevSearchLetter and searchLetter fields carry the section state while rows are added.
     */
    private SearchConversationDialerList mSearchConversationAdapter;

    private List<NgnContact> mSortedList;
    private TextView numberDialedfld;
    private ListView searchDetailsListView;
    /**
     * Holds the raw dialed characters and is the source for searches and calls. The text field
     * only shows a formatted copy, so every edit changes this string first and then pushes it
     * through setText.
     */
    private String numberDialed = "";
    /**
     * Filled by initializeSearchList with rows whose sorting key starts with a non-letter, which
     * are appended at the end under a "#" header; searchInDB uses its own local list of the same
     * name instead.
     */
    public ArrayList<NgnConversations> ngnConversationNumList;
    /**
     * Scratch reference to the row being built by the search loops; it is reassigned for every
     * row.
     */
    private NgnConversations ngnConversation;

    /**
     * Created in onResume and released in onPause. Every access goes through mToneGeneratorLock.
     * The field is null while the screen is paused or when creation failed, and playTone then only
     * logs.
     */
    private ToneGenerator mToneGenerator;
    /**
     * Mirrors the system setting for tones when dialing. It is read with a default of 1, so a
     * missing setting counts as enabled.
     */
    private boolean mDTMFToneEnabled;
    private final Object mToneGeneratorLock = new Object();
    /**
     * Static region code computed off the main thread by GetCountryCode and read by makeElloCall
     * when it converts numbers. It stays null until the first lookup finishes, and until then
     * numbers are passed on unconverted.
     */
    private static String countryRegionCode = null;

    /**
     * Reacts only to the Wi-Fi calling state action registered in registerForSipEvents and
     * refreshes the call button icon. It runs on the main thread, like the Handler it feeds.
     */
    private final BroadcastReceiver mSipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KinLog.i(TAG,"mSipReceiver : onReceive Enter; isActivityFinished : "+isActivityFinished);
            if (!isActivityFinished) {
                String action = intent.getAction();
                KinLog.d(TAG, "mSipReceiver onReceive : action : " + action);
                if ("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED".equals(action)) {
                    updateWiFiCallingButton();
                }
            } else {
                KinLog.i(TAG,"mSipReceiver : out of loop :: isActivityFinished : "+isActivityFinished);
            }
        }
    };

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the activity,
     * which is the main thread; views are touched only here. The button lookup can return null,
     * hence the checks in both cases.
     */
    final Handler myViewUpdateHandler = new Handler() {
        public void handleMessage(Message msg) {
            KinLog.d(TAG, "myViewUpdateHandler handleMessage : " + msg.what);

            Button button = (Button)findViewById(R.id.action_call);

            switch (msg.what) {
                case WIFI_CALLING_ENABLE:
                    if (button != null) {
                        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_wifi_dailer, 0, 0, 0);
                        button.setCompoundDrawablePadding(0);
                    }
                    // A new AsyncTask is started on every enable message because an AsyncTask
                    // instance can run only once; each run overwrites countryRegionCode.
                    new GetCountryCode().execute();
                    break;

                case WIFI_CALLING_DISABLE:
                    if (button != null) {
                        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_dailer, 0, 0, 0);
                        // Negative padding pulls the label towards the plain dial icon; the Wi-Fi
                        // icon uses 0.
                        button.setCompoundDrawablePadding(-15);
                    }
                    break;
            }
        }
    };

    /**
     * Lays out the keypad, result list and formatted number field, then loads the sorted contact
     * cache, shows the full list and registers the state receiver. The order matters: the adapter
     * must exist before initializeSearchList fills it, and numberDialedfld must be found before
     * setText writes to it.
     */
    public void onCreate(final Bundle savedInstanceState) {
        KinLog.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_chat_dialer);

        ActionBar mActionBar = getActionBar();
        // Without an action bar the method stops here, before any view, listener, list or receiver
        // is set up.
        if (null == mActionBar) {
            KinLog.e(TAG, "null == mActionBar");
            return;
        }
        isActivityFinished = false;
        KinLog.i(TAG,"isActivityFinished : "+isActivityFinished);

        // We need the custom title
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.hide();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);

        searchDetailsListView=(ListView) findViewById(R.id.dialer_list);
        searchDetailsListView.setItemsCanFocus(true);
        searchDetailsListView.setVerticalScrollBarEnabled(true);
        searchDetailsListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
        searchDetailsListView.setFastScrollEnabled(Boolean.FALSE);
        searchDetailsListView.setTextFilterEnabled(true);
        // Created before initializeSearchList runs, because that method clears and fills this
        // adapter.
        mSearchConversationAdapter= new SearchConversationDialerList(this);


        numberDialedfld = (TextView) findViewById(R.id.dialed_digit_number);
        // The watcher formats whatever setText writes, while numberDialed keeps the unformatted
        // characters that searches and calls use.
        numberDialedfld.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        setText("");
        initButtons();
        setCallBtnText();

        // Add Contact Button.
        ImageButton addContactButton =(ImageButton)findViewById(R.id.add_contact);
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets the MIME type to match the Contacts Provider
                KinLog.d(TAG, "ACTION_INSERT_OR_EDIT numberDialed : "+numberDialed + " toString : "+numberDialed.toString());
                // ACTION_INSERT_OR_EDIT lets the user either create a contact or add the number to
                // an existing one, with the phone field prefilled from the raw numberDialed.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, numberDialed);
                startActivity(intent);
            }
        });

        // The setting is read again in onResume, so a change made in system settings while this
        // screen was paused takes effect.
        mDTMFToneEnabled = Settings.System.getInt(getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        KinLog.d(TAG, "mDTMFToneEnabled : "+mDTMFToneEnabled);

        ngnConversationNumList = new ArrayList<NgnConversations>();

        KinLog.i(TAG, "Before calling getSortedContactCache");
        // Fetched only here. Both search methods iterate this same list reference, skip entries
        // with an id of 0 or less, and rely on its order to group rows into sections.
        mSortedList = NgnEngine.getInstance().getCacheService().getSortedContactCache();
        KinLog.i(TAG, "After calling getSortedContactCache");
        initializeSearchList();
        searchDetailsListView.setAdapter(mSearchConversationAdapter);

        registerForSipEvents();
    }

    /**
     * Chooses the call button's text size from the screen width in pixels: a width of 480 or less
     * gets 18sp and anything wider gets 20sp, so a 720-pixel-wide screen gets 20sp. The height and
     * the Jelly Bean check are only logged.
     */
    private void setCallBtnText() {
        KinLog.d(TAG, "Enter setCallBtnText ...................");

        int Measuredwidth = 0;
        int Measuredheight = 0;
        Point size = new Point();

        WindowManager w = getWindowManager();

        // Display.getSize exists from API 13; older versions use the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= 13) {
            w.getDefaultDisplay().getSize(size);
            Measuredwidth = size.x;
            Measuredheight = size.y;
        } else {
            Display d = w.getDefaultDisplay();
            Measuredwidth = d.getWidth();
            Measuredheight = d.getHeight();
        }

        KinLog.d(TAG, "Measuredwidth = " + Measuredwidth + " Measuredheight = " + Measuredheight);
        KinLog.d(TAG, "Build.VERSION.SDK_INT = " + android.os.Build.VERSION.SDK_INT);

        Button callBtn = (Button)findViewById(R.id.action_call);

        if (Measuredwidth <= 480) {
            KinLog.d(TAG, "Screen size is less than or equal to 480");

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                KinLog.d(TAG, "Build version is greater than or equal to Jelly Bean");
            } else {
                KinLog.d(TAG, "Build version is less than Jelly Bean");
            }

            callBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            KinLog.d(TAG, "Screen size is greater than 480");
            callBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        KinLog.d(TAG, "Exit setCallBtnText ...................");
    }


    @Override
    protected void onResume() {
        KinLog.i(TAG, "onResume called");
        isActivityFinished = false;
        KinLog.i(TAG,"isActivityFinished : "+isActivityFinished);
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                } catch (RuntimeException e) {
                    KinLog.e(TAG, "RuntimeException caught while creating local tone generator : "+ e.toString());
                    mToneGenerator = null;
                }
            }
        }
        mDTMFToneEnabled = Settings.System.getInt(getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        KinLog.d(TAG, "mDTMFToneEnabled : "+mDTMFToneEnabled);
        super.onResume();
    }

    @Override
    protected void onPause() {
        KinLog.i(TAG, "onPause called");
        // Releasing frees the native audio resource, and nulling the field makes playTone skip
        // until onResume creates a new one. This is done under the lock so playTone never reaches
        // a released generator.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
        super.onPause();
    }

    /**
     * Plays a 150 ms tone for a key press. It does nothing when key tones are off in system
     * settings, the ringer is silent or on vibrate, or no generator exists. startTone stops any
     * tone that is still playing.
     */
    private void playTone(int tone) {
        if (!mDTMFToneEnabled) {
            KinLog.w(TAG, "local tone playback is disabled, just return");
            return;
        }

        // Also do nothing if the phone is in silent mode
        AudioManager audioManager =
            (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
            || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // Start the new tone (will stop any playing tone)
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                KinLog.w(TAG, "playTone: mToneGenerator == null, tone : "+tone);
            } else {
                mToneGenerator.startTone(tone, 150);
            }
        }
    }

    @Override
    protected void onStart() {
        KinLog.i(TAG, "onStart called callIntiated : " + callIntiated);
        isActivityFinished = false;
        KinLog.i(TAG,"isActivityFinished : "+isActivityFinished);
        updateWiFiCallingButton();
        if(callIntiated) {
            callIntiated = false;
            NgnPhoneNumber ngnPhNum = new NgnPhoneNumber(numberDialed);
            HashMap<NgnPhoneNumber, List<Integer>> numberContactMap = Engine.getInstance().getContactService().getNumberContactMap();
            // The contact service's map is locked for the lookup, as makeElloCall also does.
            synchronized (numberContactMap) {
                List<Integer> contactIdList = numberContactMap.get(ngnPhNum);
                if (contactIdList != null && contactIdList.size() != 0){
                    if (contactIdList.size()  > 1) {
                        // Only the first id in the list is used; the contact fetch serves only as
                        // a non-null check before opening its screen.
                        int contactId  = contactIdList.iterator().next();
                        NgnContact contact = Engine.getInstance().getContactService().getContactById(contactId);
                        if (contact != null) {
                            showConversationDetailScreen(contactId, numberDialed, false, 0);
                        }
                    }
                }
            }
            // Ends the dialer once control comes back after a launched call, whichever branch ran
            // above.
            finish();
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        KinLog.i(TAG, "onDestroy called");
        numberDialed = "";
        isActivityFinished = false;
        KinLog.i(TAG,"isActivityFinished : "+isActivityFinished);
        unregisterReceiver(mSipReceiver);
        super.onDestroy();
    }

   //Sets "1234567890*#" in the dailer; emptied first, as the formatting watcher stops for good once a
   //change replaces text holding its separators
    private void setText(String str){
        numberDialedfld.setText("");
        numberDialedfld.setText(str);
    }


    @Override
    public boolean onLongClick(View v) {
        boolean consumed = true;
         // all the buttons get the long click events as well
         //for consumed we say true and pass for everything else

        int id = v.getId();
        KinLog.d(TAG, "onLongClick id : "+id);

        switch(id){
          case R.id.digit_zero:
              playTone(ToneGenerator.TONE_PROP_BEEP);
              numberDialed = numberDialed + "+";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_star:
              playTone(ToneGenerator.TONE_DTMF_S);
              // ',' and ';' are the pause and wait characters of Android dial strings,
              // PhoneNumberUtils.PAUSE and WAIT.
              numberDialed = numberDialed + ",";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_hash:
              playTone(ToneGenerator.TONE_DTMF_P);
              numberDialed = numberDialed + ";";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_one:
              // With digits already typed, a held 1 acts like a normal press, so the digit is
              // added in the middle of a number.
              if (numberDialed.length() > 0) {
                  KinLog.d(TAG, "onLongClick of digit_one after entering digits : performing onClick");
                  playTone(ToneGenerator.TONE_DTMF_1);
                  numberDialed = numberDialed + "1";
                  setText(numberDialed);
                  searchInDB();
              } else {
                  // With nothing typed, the device's voicemail number is dialed. It goes over
                  // Wi-Fi through makeElloCall(2) when the feature is on and the app is
                  // registered. Otherwise it goes as a cellular ACTION_CALL started from the
                  // application context, which needs FLAG_ACTIVITY_NEW_TASK.
                  TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                  String voiceMailNum = telMgr.getVoiceMailNumber();
                  if (voiceMailNum != null && voiceMailNum.length() > 0) {
                      KinLog.d(TAG, " Dial voiceMailNum : "+ voiceMailNum);
                      // numberDialed must hold the voicemail number before makeElloCall runs,
                      // because that method reads the field rather than a parameter.
                      numberDialed = voiceMailNum;
                      final boolean mWiFiCallingFlag = FeaturesUtil.isWiFiCallingFeatureEnabled(SmartChatDialer.this);
                      if (mWiFiCallingFlag && NgnSipService.isAppRegistered) {
                          KinLog.d(TAG, " Dialed voiceMailNum using Wi-fi call : "+ voiceMailNum);
                          makeElloCall(2);
                      } else {
                          KinLog.d(TAG, " Dialed voiceMailNum using Cellular call : "+ voiceMailNum);
                          final Intent callIntent = new Intent(Intent.ACTION_CALL);
                          callIntent.setData(Uri.parse("tel:" + voiceMailNum));
                          callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          NgnApplication.getContext().startActivity(callIntent);
                      }
                      // Set on both routes so that onStart finishes the dialer on return; on the
                      // Wi-Fi route makeElloCall may already have finished it.
                      callIntiated = true;
                  } else {
                      KinLog.w(TAG, "No Voicemail number set");
                      // Shown when the telephony service reports no voicemail number; the OK
                      // button only dismisses it.
                      AlertDialog dialog = new AlertDialog.Builder(this, -1)
                              .setMessage(R.string.voicemail_alert_msg)
                              .setTitle(R.string.voicemail_alert_header)
                              .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog,int whichButton) {
                                      // User clicked OK button
                                  }
                              }).create();
                      dialog.show();
                  }
              }
              break;

          case R.id.action_call: {
              // Redial the last dialed number when nothing has been entered
              NgnConfigurationService ngnconfigService = (NgnConfigurationService)NgnEngine.getInstance().getConfigurationService();
              if (numberDialedfld.getText().length() == 0) {
                  numberDialed = ngnconfigService.getString("PREF_LAST_DIALED_NUM.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                          NgnConfigurationEntry.DEFAULT_LAST_DIALED_NUM);
                  if (numberDialed != null) {
                      setText(numberDialed);
                      searchInDB();
                  } else {
                      numberDialed = "";
                  }
              }
          }
              break;

          case R.id.dialed_digit_backspace:
              // A long press on backspace clears the whole number and restores the unfiltered
              // contact list, as deleting the last digit does.
              setText("");
              numberDialed = "";
              initializeSearchList();
              searchDetailsListView.setAdapter(mSearchConversationAdapter);
              break;

          default:
              consumed = false;
              break;
        }

        return consumed;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        KinLog.d(TAG, "onClick id : "+id);

        switch(id){
          case R.id.digit_one:
              playTone(ToneGenerator.TONE_DTMF_1);
              numberDialed = numberDialed + "1";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_two:
              playTone(ToneGenerator.TONE_DTMF_2);
              numberDialed = numberDialed + "2";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_three:
              playTone(ToneGenerator.TONE_DTMF_3);
              numberDialed = numberDialed + "3";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_four:
              playTone(ToneGenerator.TONE_DTMF_4);
              numberDialed = numberDialed + "4";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_five:
              playTone(ToneGenerator.TONE_DTMF_5);
              numberDialed = numberDialed + "5";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_six:
              playTone(ToneGenerator.TONE_DTMF_6);
              numberDialed  = numberDialed  + "6";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_seven:
              playTone(ToneGenerator.TONE_DTMF_7);
              numberDialed = numberDialed  + "7";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_eight:
              playTone(ToneGenerator.TONE_DTMF_8);
              numberDialed = numberDialed  + "8";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_nine:
              playTone(ToneGenerator.TONE_DTMF_9);
              numberDialed = numberDialed  + "9";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_star:
              playTone(ToneGenerator.TONE_DTMF_S);
              numberDialed = numberDialed  + "*";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_hash:
              playTone(ToneGenerator.TONE_DTMF_P);
              numberDialed = numberDialed  + "#";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.digit_zero:
              playTone(ToneGenerator.TONE_DTMF_0);
              numberDialed = numberDialed  + "0";
              setText(numberDialed);
              searchInDB();
              break;

          case R.id.dialed_digit_backspace:
              KinLog.d(TAG, "numberDialed.length() : "+numberDialed.length());
              KinLog.d(TAG, "numberDialed.length() : "+numberDialed);
               // Backspace on an empty number does nothing.
               if(numberDialed.length() > 0) {
                   // Drops the last raw character, so "5551" becomes "555", and the formatted
                   // field is rebuilt from that.
                   numberDialed = (String) numberDialed.subSequence(0, numberDialed.length() - 1);
                   setText(numberDialed);
                   // An empty number would match every contact in searchInDB, so the full grouped
                   // list is rebuilt instead.
                   if (numberDialed.length() == 0) {
                       mSearchConversationAdapter.clear();
                       KinLog.w(TAG, " number dialed is empty");
                       initializeSearchList();
                       searchDetailsListView.setAdapter(mSearchConversationAdapter);
                   } else {
                       searchInDB();
                   }
               }
              break;

          case R.id.action_call: {
                // More than 32 characters is refused with a toast and nothing is dialed; an empty
                // number is ignored without a message.
                if (numberDialed.length() > 32) {
                    Toast.makeText(this, getResources().getString(R.string.str_max_digit_crossed), Toast.LENGTH_LONG).show();
                }else if (numberDialed.length() > 0) {
                    // Routing example: with Wi-Fi calling on, home line calling off and the app
                    // registered, makeElloCall(2) runs. With both features on, a home line number
                    // and isRegResWithMmtell set, a menu asks which line to use. Every other
                    // combination, such as Wi-Fi on but not registered with home line off, falls
                    // through to callDefaultMOCall.
                    final boolean mWiFiCallingFlag = FeaturesUtil.isWiFiCallingFeatureEnabled(SmartChatDialer.this);
                    final boolean mHomeLineCallingFlag = FeaturesUtil.isHomeLineCallingFeatureEnabled(SmartChatDialer.this);

                    String homeLineNumber = Engine.getInstance().getConfigurationService().getString(
                        "HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);

                    // A number containing '*' or '#' counts as a feature code and, like an
                    // emergency number, goes to the system dialer.
                    boolean featureCodeDialed = false;
                    if (numberDialed.contains("*") || numberDialed.contains("#")) {
                        featureCodeDialed = true;
                    }
                    KinLog.i(TAG, "featureCodeDialed : "+featureCodeDialed);

                    // Emergency numbers are placed over Cellular
                    if (PhoneNumberUtils.isEmergencyNumber(numberDialed) || featureCodeDialed) {
                        KinLog.i(TAG, "EmergencyNumber or feature code : Place over Cellular");
                        // Place call over Cellular
                        final Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only opens the system dialer with the number filled in, and
                        // the user confirms the call there. Uri.fromParts encodes the number, so
                        // '#' survives without the manual encoding that callDefaultMOCall does.
                        callIntent.setData(Uri.fromParts("tel", numberDialed, null));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        NgnApplication.getContext().startActivity(callIntent);
                    } else if ((mWiFiCallingFlag && (!mHomeLineCallingFlag || homeLineNumber == null)) && NgnSipService.isAppRegistered) {
                        // WiFi Calling
                        makeElloCall(2);
                    } else if (mWiFiCallingFlag && mHomeLineCallingFlag && homeLineNumber != null && RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell) {
                        // The labels show the home line number taken from its URI and the own
                        // number. Their order must match HOMELINE_CALLING and CELLULAR_CALLING,
                        // because onItemClick switches on the list position.
                        String numberHL = NgnMsrpUtil.getNumberFromUri(homeLineNumber);
                        String[] menuItem = {
                            NgnApplication.getContext().getResources().getString(R.string.home_line, numberHL.trim()),
                            NgnApplication.getContext().getResources().getString(R.string.mobile_line,
                                NgnMsrpUtil.getSelfNumber())
                        };
                        // Icons pair with labels by index, the home icon with the home line and
                        // the phone icon with the mobile line.
                        Bitmap[] mIcons = {
                            BitmapFactory.decodeResource(getResources(), R.drawable.home),
                            BitmapFactory.decodeResource(getResources(), R.drawable.phone)
                        };

                        MenuItemListAdapter mMenuItemListAdapter = new MenuItemListAdapter(SmartChatDialer.this, menuItem, mIcons);
                        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Position 0 calls from the home line with category 3, position 1
                                // from the own number with category 2; other positions are
                                // ignored.
                                switch (position) {
                                    case HOMELINE_CALLING:
                                        makeElloCall(3);
                                        break;

                                    case CELLULAR_CALLING:
                                        makeElloCall(2);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };
                        AlertDialog dialog = (AlertDialog) DialogFactory.dialogWithTitleAndList(
                            SmartChatDialer.this,
                            mMenuItemListAdapter,
                            listener,
                            getResources().getString(R.string.home_line_header));
                        dialog.show();
                    } else {
                        //Call over cellular
                        callDefaultMOCall();
                    }
                }
            }
            break;
        }
    }

    /**
     * Wires every keypad key to onClick, but only 0, 1, star, hash, backspace and the call key
     * also get long clicks. The keys and backspace are ImageButtons and the call key is a Button,
     * so each uses the helper with the matching cast.
     */
    private void initButtons() {
        setupButton(R.id.digit_one);
        setupButton(R.id.digit_two);
        setupButton(R.id.digit_three);
        setupButton(R.id.digit_four);
        setupButton(R.id.digit_five);
        setupButton(R.id.digit_six);
        setupButton(R.id.digit_seven);
        setupButton(R.id.digit_eight);
        setupButton(R.id.digit_nine);
        setupButton(R.id.digit_zero);
        setupButton(R.id.digit_star);
        setupButton(R.id.digit_hash);
        setupButton(R.id.dialed_digit_backspace);
        setupCallButton(R.id.action_call);

        setupLongClick(R.id.digit_zero);
        setupLongClick(R.id.digit_one);
        setupLongClick(R.id.digit_star);
        setupLongClick(R.id.digit_hash);
        setupLongClick(R.id.dialed_digit_backspace);
        setupCallLongClick(R.id.action_call);
    }

    /**
     * The cast throws ClassCastException if the id is not an ImageButton in the layout; the call
     * key uses setupCallLongClick for that reason.
     */
    private void setupLongClick(int id) {
        ImageButton button =(ImageButton)findViewById(id);
        button.setOnLongClickListener(this);
    }

    private void setupCallLongClick(int id) {
        Button button =(Button)findViewById(id);
        button.setOnLongClickListener(this);
    }

    private void setupButton(int id) {
        ImageButton button =(ImageButton)findViewById(id);
        button.setOnClickListener(this);
    }

    private void setupCallButton(int id) {
        Button button =(Button)findViewById(id);
        button.setOnClickListener(this);
    }

/*
* Main API to search contact for T9;
*/
    private void initializeSearchList () {

        // Builds the unfiltered list with one row per phone number of each contact that has a
        // positive id. A header row is added whenever the first character of the sorting key
        // changes, ignoring case. Contacts whose key starts with a non-letter are held back and
        // appended after all letters under one "#" header, and contacts with a null or empty key
        // produce no rows. Each letter gets a single header only if mSortedList is already ordered
        // by that key.
        KinLog.i(TAG, "Enter initializeSearchList");
        int position = 0;
        // Clearing both lists and prevSearchLetter makes every rebuild start from scratch, so the
        // first letter always gets its header and no rows are duplicated.
        mSearchConversationAdapter.clear();
        ngnConversationNumList.clear();
        mSearchConversationAdapter.prevSearchLetter = "";
        int tempContactId = 0;
        for (NgnContact mNgnContact : mSortedList) {
            tempContactId = mNgnContact.getId();
            if (tempContactId > 0) {
                List<NgnPhoneNumber> phoneNumbers = mNgnContact.getPhoneNumbers();
                for (NgnPhoneNumber phoneNumber : phoneNumbers) {
                    ngnConversation = new NgnConversations();
                    ngnConversation.eventType = 20;
                    ngnConversation.contactId = tempContactId;
                    ngnConversation.contactPicture = mNgnContact.getPhoto();
                    ngnConversation.isHeader = 2;
                    ngnConversation.searchSnippet = "";   // Setting it to empty string to have the Regular row share with T9.
                    ngnConversation.number = phoneNumber.getNumber();
                    ngnConversation.displayName = mNgnContact.getDisplayNameByOrder();
                    if (null != mNgnContact.getSortingKey() && mNgnContact.getSortingKey().length() > 0) {
                        char searchChar = mNgnContact.getSortingKey().trim().charAt(0);
                        mSearchConversationAdapter.searchLetter = new StringBuilder().append(searchChar).toString();
                        KinLog.v(TAG, "mSearchConversationAdapter.searchLetter : "+mSearchConversationAdapter.searchLetter
                                + "searchLetter : "+ngnConversation.number);

                        if (!Character.isLetter(searchChar)) {
                            // prepare a list of non-alphabet numbers
                            // to be arranged in a separated num section.
                            KinLog.v(TAG, " Add num to ngnConversationNumList : "+searchChar);
                            this.ngnConversationNumList.add(ngnConversation);
                        } else {
                            // Example with keys "adam", "Alice", "bob" and "9lives", one number
                            // each: header "a", rows adam (even) and Alice (odd), header "b", row
                            // bob (even), then header "#" and row 9lives (odd).
                            if (mSearchConversationAdapter.prevSearchLetter.compareToIgnoreCase(mSearchConversationAdapter.searchLetter) != 0) {
                                mSearchConversationAdapter.searchLetter.toUpperCase();
                                mSearchConversationAdapter.prevSearchLetter = mSearchConversationAdapter.searchLetter;
                                NgnConversations alphabetNgnConversation = new NgnConversations();
                                alphabetNgnConversation.displayName = new StringBuilder().append(searchChar).toString();
                                alphabetNgnConversation.isHeader = 0;
                                mSearchConversationAdapter.add(alphabetNgnConversation);
                            } else {
                                ngnConversation.searchSnippet = ""; // We don't want to show this header
                            }

                            // position counts only the contact rows added, not the headers, and it
                            // carries on into the "#" section so colours keep alternating there.
                            if (position%2 == 0)
                                ngnConversation.rowColor =  R.color.converstion_list_even_bg;
                            else
                                ngnConversation.rowColor =  R.color.converstion_list_odd_bg;

                            mSearchConversationAdapter.add(ngnConversation);
                            position++;
                        }
                    }
                }
            }
        }

        // The "#" section is built last, so it follows every letter section wherever those
        // contacts sit in mSortedList.
        if (ngnConversationNumList.size() > 0) {
            KinLog.d(TAG, " size for ngnConversationNumList" + ngnConversationNumList.size());
            NgnConversations numNgnConversation = new NgnConversations();
            numNgnConversation.displayName = "#";
            numNgnConversation.isHeader = 0;
            KinLog.v(TAG, " Add numNgnConversation with searchSnippet : "+numNgnConversation.searchSnippet);
            mSearchConversationAdapter.add(numNgnConversation);
            for (NgnConversations ngnConversation : ngnConversationNumList) {
                ngnConversation.isHeader = 2;
                ngnConversation.searchSnippet = "";

                if (position%2 == 0)
                    ngnConversation.rowColor =  R.color.converstion_list_even_bg;
                else
                    ngnConversation.rowColor =  R.color.converstion_list_odd_bg;

                mSearchConversationAdapter.add(ngnConversation);
                position++;
            }
        }
        KinLog.i(TAG, "Exit initializeSearchList");
    }

    /** Search and Get the result from the DB.
     */
    private void searchInDB() {

        // Filters the contacts by the typed characters. A contact is listed once, for its first
        // phone number that contains either "+" plus the typed text or the typed text itself,
        // using the same letter sections and trailing "#" section as the full list. Each row also
        // carries the number split into num1, num2 and num3 so the matching part can be shown
        // separately.
        KinLog.i(TAG, "searchInDB : numberDialed : "+numberDialed);
        int position = 0;
        ArrayList<NgnConversations> ngnConversationNumList = new ArrayList<NgnConversations>();
        mSearchConversationAdapter.prevSearchLetter = "";

        if (mSearchConversationAdapter != null) {
            mSearchConversationAdapter.clear();
        }

        // Prepending "+" lets typed digits match the start of international numbers; typing "1555"
        // matches "+15551234" through "+1555".
        String numModified = "+" + numberDialed;   // Prepending + for search in DB
        int tempContactId = 0;

        for (NgnContact mNgnContact : mSortedList) {
            tempContactId = mNgnContact.getId();
            if (tempContactId > 0) {
                List<NgnPhoneNumber> phoneNumbers = mNgnContact.getPhoneNumbers();
                for (NgnPhoneNumber phoneNumber : phoneNumbers) {
                    if (phoneNumber.getNumber().contains(numModified) || phoneNumber.getNumber().contains(numberDialed)) {

                        ngnConversation = new NgnConversations();
                        ngnConversation.eventType = 20;
                        ngnConversation.isHeader = 2;
                        ngnConversation.contactId = tempContactId;
                        ngnConversation.contactPicture = mNgnContact.getPhoto();

                        // The "+" form wins when both forms match, so the matched part then
                        // includes the plus.
                        if (phoneNumber.getNumber().contains(numModified)) {
                            ngnConversation.number = phoneNumber.getNumber();
                            ngnConversation.searchSnippet = numModified;
                        } else {
                            ngnConversation.number = phoneNumber.getNumber();
                            ngnConversation.searchSnippet = numberDialed;
                        }

                        ngnConversation.num2 = ngnConversation.number;
                        // Worked split: number "+15551234" with snippet "555" gives a startIndex
                        // of 2, so num1 is "+1", num2 "555" and num3 "1234". With snippet "+1555"
                        // the startIndex is 0, so num2 is "+1555", num3 is "1234" and num1 keeps
                        // its default.
                        int startIndex = ngnConversation.number.indexOf(ngnConversation.searchSnippet);
                        KinLog.d(TAG, "Search number snippet startIndex: "+startIndex);
                        if (startIndex == 0) {
                            ngnConversation.num2 = ngnConversation.searchSnippet;
                            ngnConversation.num3 = ngnConversation.number.substring(ngnConversation.searchSnippet.length());
                        } else {
                            ngnConversation.num1 = ngnConversation.number.substring(0, startIndex);
                            if (ngnConversation.num1.length() > 0) {
                                ngnConversation.num2 = ngnConversation.number.substring(startIndex, ngnConversation.searchSnippet.length() + startIndex);
                                if (ngnConversation.searchSnippet.length() + startIndex <= ngnConversation.number.length()) {
                                    ngnConversation.num3 = ngnConversation.number.substring(ngnConversation.searchSnippet.length() + startIndex, ngnConversation.number.length());
                                }
                            }
                        }
                        KinLog.v(TAG, "Search number snippet : "+ngnConversation.searchSnippet + " number is : "
                            + ngnConversation.number + "num1 :" + ngnConversation.num1 + "num2 :"
                            + ngnConversation.num2+ "num3 :"+ngnConversation.num3);
                        ngnConversation.displayName = mNgnContact.getDisplayNameByOrder();

                        if (mNgnContact.getIsSmartUser() == 1)
                            ngnConversation.isSmartChatUser = true;
                        else
                            ngnConversation.isSmartChatUser = false;

                        // A contact whose sorting key is missing or blank after trimming is
                        // placed in the "#" section.
                        String sortingKey = mNgnContact.getSortingKey() == null ? "" : mNgnContact.getSortingKey().trim();
                        char searchChar = sortingKey.length() > 0 ? sortingKey.charAt(0) : '#';
                        mSearchConversationAdapter.searchLetter = new StringBuilder().append(searchChar).toString();
                        if (!Character.isLetter(searchChar)) {
                            // prepare a list of non-alphabet numbers
                            // to be arranged in a separated num section.
                            KinLog.d(TAG, " Add num to ngnConversationNumList : "+searchChar);
                            ngnConversationNumList.add(ngnConversation);
                        } else {
                            if (mSearchConversationAdapter.prevSearchLetter.compareToIgnoreCase(
                                    mSearchConversationAdapter.searchLetter) != 0) {
                                mSearchConversationAdapter.searchLetter.toUpperCase();
                                mSearchConversationAdapter.prevSearchLetter = mSearchConversationAdapter.searchLetter;
                                NgnConversations alphabetNgnConversation = new NgnConversations();
                                alphabetNgnConversation.displayName = new StringBuilder().append(searchChar).toString();
                                alphabetNgnConversation.isHeader = 0;
                                mSearchConversationAdapter.add(alphabetNgnConversation);
                            }

                            if (position%2 == 0)
                                ngnConversation.rowColor =  R.color.converstion_list_even_bg;
                            else
                                ngnConversation.rowColor =  R.color.converstion_list_odd_bg;

                            mSearchConversationAdapter.add(ngnConversation);
                        }
                        // Counted for every matched contact, including ones set aside for the "#"
                        // section, so a row's colour depends on all earlier matches.
                        position++;
                        // Stops at the first matching number, so a contact with several matching
                        // numbers appears once.
                        break;
                    }
                }
            }
        }

        if (ngnConversationNumList.size() > 0) {
            KinLog.d(TAG, " size for ngnConversationNumList" + ngnConversationNumList.size());
            NgnConversations numNgnConversation = new NgnConversations();
            numNgnConversation.displayName = "#";
            numNgnConversation.isHeader = 0;
            KinLog.v(TAG, " Add numNgnConversation with searchSnippet : "+numNgnConversation.searchSnippet);
            mSearchConversationAdapter.add(numNgnConversation);

            for (NgnConversations ngnConversation : ngnConversationNumList) {
                ngnConversation.isHeader = 2;
                if (position%2 == 0)
                    ngnConversation.rowColor =  R.color.converstion_list_even_bg;
                else
                    ngnConversation.rowColor =  R.color.converstion_list_odd_bg;

                mSearchConversationAdapter.add(ngnConversation);
                position++;
            }
        }

        // Setting the adapter again makes the list redraw from the rebuilt rows.
        searchDetailsListView.setAdapter(mSearchConversationAdapter);
        KinLog.i(TAG, "Exit searchInDB");
    }

 /**
  * Opens the conversation detail screen for a contact or a number.
  * @param contactId id of the contact, or 0 to open by number.
  */
    private void showConversationDetailScreen( final int contactId, final String num, boolean launchMoCall, int callCategory) {

        // Opens by id when contactId is positive and otherwise by number. With launchMoCall the
        // number is also passed as number_dialed, and this dialer finishes after the start
        // attempt, even when no activity was found.
        KinLog.d(TAG, "conversationdetail.number : " + num + " contact:" + contactId);

        try {

            final Intent intentConverstaionDetail = new Intent(SmartChatDialer.this, ConversationDetailFragment.class);

            if (contactId > 0) {
                intentConverstaionDetail.putExtra("contact_id", contactId);
            } else {
                intentConverstaionDetail.putExtra("contact_number", num);
            }

            if (launchMoCall)
                intentConverstaionDetail.putExtra("number_dialed", num);

            intentConverstaionDetail.putExtra("launch_from_dialer", launchMoCall);
            intentConverstaionDetail.putExtra("call_category", callCategory);
            startActivity(intentConverstaionDetail);

        } catch (final ActivityNotFoundException activityException) {
            KinLog.e(TAG, "showConversationDetailScreen : ActivityNotFoundException : " + activityException.toString());
        }

       if (launchMoCall)
           finish();
    }


   /**
    * Register for the broadcast
    */
    private void registerForSipEvents(){

        // Registered in onCreate and paired with unregisterReceiver in onDestroy; only the Wi-Fi
        // calling state action is delivered to the receiver.
        KinLog.i(TAG, "registerForSipEvents()");
        //Register Broadcast receiver
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
        registerReceiver(mSipReceiver, intentFilter);

    }

    /**
    * Update Action Bar WiFi Calling button
    */
    private void updateWiFiCallingButton() {
        // Wi-Fi calling counts as available only when all three hold: the feature is on,
        // NgnSipService.isAppRegistered is set and isRegResWithMmtell is set. The result is posted
        // through the Handler rather than applied here.
        boolean mWiFiCallingFlag = (FeaturesUtil.isWiFiCallingFeatureEnabled(getApplicationContext())
                && NgnSipService.isAppRegistered
                && RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell);

        KinLog.d(TAG, "setWiFiCallingButton() CLV" + mWiFiCallingFlag);

        if (mWiFiCallingFlag) {
            myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(WIFI_CALLING_ENABLE));
        } else {
            myViewUpdateHandler.sendMessage(myViewUpdateHandler.obtainMessage(WIFI_CALLING_DISABLE));
        }
    }

    /**
     * Runs on the GetCountryCode background thread because Geocoder.getFromLocation blocks while
     * it looks up addresses. It prefers the country of the current location, falls back to the
     * network country ISO code from TelephonyManager, and stores the mapped value in
     * countryRegionCode.
     */
    private static void getCountryCode(Context context) {
        KinLog.i(TAG, "Enter getCountryCode");
        INgnLocationService locationService = NgnEngine.getInstance().getLocationService();
        Location mLocation = locationService.getCurrentLocation();
        String countryCode = null;
        if(mLocation != null){
            List<Address> addresses = null;
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            // Makes up to five attempts and retries only on IOException; the first attempt that
            // returns normally ends the loop, even if the list it returns is empty.
            for(int index = 0; index < 5; index++) {
                try {
                    KinLog.i(TAG," received lat: "+mLocation.getLatitude()+",  longitude: "+mLocation.getLongitude());
                    if (gcd != null) {
                        addresses = gcd.getFromLocation(mLocation.getLatitude() , mLocation.getLongitude(), 1);
                    }
                } catch (IOException e) {
                    KinLog.e(TAG, "IOException when getFromLocation is called");
                    continue;
                }
                break;
            }
            if (addresses != null && addresses.size() > 0)
             countryCode = addresses.get(0).getCountryCode();
        }

        // Used when there is no location, every attempt failed, or the geocoder found no address.
        if (null == countryCode) {
            TelephonyManager mTeleManager = (TelephonyManager) NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = mTeleManager.getNetworkCountryIso();
        }

        // Overwrites the shared static field, and makeElloCall reads whatever the latest run left
        // there.
        countryRegionCode = CountryCodes.getCountrycode(countryCode);
        KinLog.e(TAG, "initiateVoiceChat : countryCode" + countryCode + " :countryRegisonCode" + countryRegionCode );
    }

    /**
     * Returns true when libphonenumber can parse the number with no default region, which works
     * for numbers written in international form with a leading "+". For example, "+14155550100"
     * gives country code 1 and true, while "4155550100" throws NumberParseException, so country
     * stays 0 and the result is false.
     */
    public static boolean checkIfNumberInE164Format( String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        int country = 0;

        try {
            phoneNumber = phoneUtil.parse(number, null);
            country = phoneNumber.getCountryCode();
            long num = phoneNumber.getNationalNumber();
            KinLog.v("SectionHeaderActivity:", " getCountryCode : "+ country + " num =" + num);

        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        if(country == 0)
            return false;

        return true;
    }

    /**
     * Places the call through the system phone app. The raw number is saved first as the last
     * dialed number, so a long press on the call key can recall it, and it is committed so it is
     * kept.
     */
    public void callDefaultMOCall() {
        try {
            NgnConfigurationService ngnConfigService = (NgnConfigurationService)NgnEngine.getInstance().getConfigurationService();
            ngnConfigService.putString("PREF_LAST_DIALED_NUM.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", numberDialed);
            ngnConfigService.commit();

            Intent callIntent = null;
            KinLog.d(TAG, "Call to Phone Number : " + numberDialed);

            // In a tel: URI, '#' would start a fragment and be cut off, so it is percent-encoded
            // as "%23"; numberDialed keeps the encoded form afterwards.
            if (numberDialed.contains("#")) {
                String encodedHash = Uri.encode("#");
                numberDialed = numberDialed.replace("#", encodedHash);
            }

             // Android does not let apps place emergency calls with ACTION_CALL, so emergency
             // numbers only open the system dialer.
             if (PhoneNumberUtils.isEmergencyNumber(numberDialed)) {
                 KinLog.i(TAG, "EmergencyNumber : place call over cellular");
                 callIntent = new Intent(Intent.ACTION_DIAL);

             } else {
                 callIntent = new Intent(Intent.ACTION_CALL);
             }

            callIntent.setData(Uri.parse("tel:" + numberDialed));
            // The intent is started from the application context, which needs
            // FLAG_ACTIVITY_NEW_TASK.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NgnApplication.getContext().startActivity(callIntent);
            AnalyticsLogger.logAppMoCs();
            // Reached only after startActivity returns. When no activity handles the intent, the
            // exception skips this line and onStart will not finish the screen.
            callIntiated = true;
            KinLog.d(TAG, " Set callIntiated to true");

        } catch (ActivityNotFoundException activityException) {
            KinLog.e(TAG, "Call failed : ActivityNotFoundException : " + activityException.toString());
       }
    }

    /**
     * @param category call category: 2 places the call from the own mobile number, 3 from the home line
     */

    public void makeElloCall(int category) {
        // Places a Wi-Fi call. It refuses when NgnAVSession.getSize() is 2, and it refuses a call
        // to the caller's own line (the own number for category 2, the home line otherwise) by
        // comparing with the E.164 form of the dialed number. After that the number may be
        // converted and contacts are looked up. The call then goes to a contact picker, the
        // in-call service or the detail screen.
        KinLog.d(TAG, "Enter makeElloCall category" + category);
        if (NgnAVSession.getSize() == 2) {
            KinLog.i(TAG, "Can't allow more than 2 Call");
            Toast.makeText(this, getString(R.string.toast_cannot_add_call), Toast.LENGTH_LONG).show();
        } else {
            boolean val = true;
            String phoneNumber ;
            NgnPhoneNumber ngnPhNum =  new NgnPhoneNumber(numberDialed);
            HashMap<NgnPhoneNumber, List<Integer>> numberContactMap = Engine.getInstance().getContactService().getNumberContactMap();

            if (category == 2) {
                phoneNumber = NgnMsrpUtil.getSelfNumber();
            } else {
                phoneNumber = UIUtils.getHomeLineNumber();
            }

            KinLog.d(TAG, "phoneNumber : "+phoneNumber + " rcsNumber : "+numberDialed + " length:"+numberDialed.length());
            String tempNum = new NgnPhoneNumber(numberDialed).getE164Number();
            String formattedNum = numberDialed;
            if(phoneNumber.equals(tempNum)){
                KinLog.w(TAG, "calling to self is not allowed");
                ConversationDetailUtil.displayToast(R.string.toast_self_call);

            } else {
                String numExpAuth = NgnEngine.getInstance().getConfigurationService().getString
                        ("NUMBER_EXPANSION_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "true");

                int miniDigits = NgnEngine.getInstance().getConfigurationService().getInt
                        ("CONVERSION_MIN_DIGITS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CONVERSION_MIN_DIGITS);

                KinLog.w(TAG, "numExpAuth : "+numExpAuth + " miniDigits:"+miniDigits);
                // Conversion rule: with NUMBER_EXPANSION_AUTH set to "false", or set to "true"
                // with fewer characters than CONVERSION_MIN_DIGITS, categories 2 and 3 dial the
                // number as typed. With a minimum of 7, "611" goes out unchanged, while
                // "4155550100" is converted unless it already parses with a leading "+". Other
                // categories always take the conversion path.
                if(((category == 3) || (category == 2))
                        && (numExpAuth.equalsIgnoreCase("false") || ((numExpAuth.equalsIgnoreCase("true")) && (numberDialed.length() < miniDigits)))){
                    KinLog.i(TAG, "MakeCall noConversion: "+numberDialed);
                    ngnPhNum = new NgnPhoneNumber(numberDialed);
                    formattedNum = numberDialed;

                } else {
                    boolean isNumberFormatted = checkIfNumberInE164Format(numberDialed);
                    if (isNumberFormatted == false) {
                        KinLog.i(TAG, "number is not formatted so format the number countryRegionCode:" + countryRegionCode);
                        // Without a region code from GetCountryCode the number stays as typed,
                        // though ngnPhNum is still rebuilt from it.
                        if (countryRegionCode != null)
                            formattedNum = ServiceActivationUtil.getNumberInE164Format(numberDialed, countryRegionCode, Boolean.FALSE);

                        ngnPhNum = new NgnPhoneNumber(formattedNum);
                    }
                }

                // contactCount decides the branch below: more than one contact opens the picker,
                // while zero or one goes straight to the call.
                int contactId = 0;
                int contactCount = 0;
                // The lookup key is the possibly converted number, so a contact is found under its
                // E.164 form.
                // The first contact id is kept for opening the conversation detail screen by id.
                // It stays 0 when the number matches no contact, and the screen is then opened by
                // number.
                synchronized (numberContactMap) {
                    List<Integer> contactIdList = numberContactMap.get(ngnPhNum);
                    if (contactIdList != null && contactIdList.size() != 0){
                        contactId = contactIdList.iterator().next();
                        contactCount = contactIdList.size();
                    }
                }

                 // When several contacts share the number, MultiContactAlertDialogFragment opens
                 // with the formatted number and category, and dismissing it finishes the dialer.
                 if (contactCount > 1) {
                     KinLog.d(TAG, "showDialog() : numberDialed : " + numberDialed + " formattedNum"+formattedNum);
                     DialogFragment dialogFragment =
                             new MultiContactAlertDialogFragment(formattedNum,val, true, category,
                             new MultiContactAlertDialogFragment.DismissDialogClickListener() {
                                 @Override
                                 public void onDismissClick() {
                                     finish();
                                 }
                     });
                     dialogFragment.show(getSupportFragmentManager(), TAG);

                 } else {
                     // For category 2, the session id from AVChat.makeCall is handed with the
                     // number to TelephoneService through an explicit intent, and the dialer
                     // finishes. Other categories open the detail screen with launchMoCall true,
                     // which also finishes the dialer.
                     if (category == 2) {
                         long avSessionId =  AVChat.makeCall(formattedNum, NgnMediaType.Audio, category, false);

                         Intent moCallIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
                         moCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", formattedNum);
                         moCallIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", avSessionId);
                         moCallIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
                         SmartChatApplication.getContext().startService(moCallIntent);
                         finish();
                     }else {
                         KinLog.d(TAG, "showConversationDetailScreen val = "+val);
                         showConversationDetailScreen(contactId, formattedNum, true, category);
                     }
                 }
            }
        }
    }

    /**
     * Runs getCountryCode on a background thread and returns nothing; its result is read later
     * from countryRegionCode. A new instance is started for each Wi-Fi enable message.
     */
    private class GetCountryCode extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... args) {
            KinLog.d(TAG, "GetCountryCode doInBackground() ");
            getCountryCode(getApplicationContext());
            return null;
        }
        protected void onPostExecute( Void result ) {
            KinLog.d(TAG, "GetCountryCode onPostExecute() ");
            super.onPostExecute(result);
        }
        protected void onPreExecute( ) {
            super.onPreExecute();
        }
    }


}
