package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.message.DraftMessageResultReceiver;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.sellalor.wificall.ui.emoji.SoftKeyboardChangeListener;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

@SuppressLint({ "ValidFragment", "NewApi" })
public class ConversationDetailFragment extends FragmentActivity implements
        View.OnClickListener, DraftMessageResultReceiver.DraftResultReceiver {

    private boolean hasAttachment = false;
    private EmoticonsViewHelper helper;
    private LinearLayout keyboardBufferView;
    static private boolean isActivityFinished = false;
    // Static and public, so this state is shared across all instances and readable from other
    // classes.
    static public boolean isDTMFKeyPadVisible = false;
    private TextView numberDialedfld;
    boolean isForMoCall;
    // Static, so a number set for one instance stays visible to the next until overwritten.
    static public String nonContactNumber = null;
    private ImageButton switchKeyboardButton;
    private String selectedImagePath;
    private RelativeLayout conversationDetailBackground;
    private ResendMessageClickListener mResendMessageClickListener;
    private String notify_type;
    private AdHocMessageFragment mAdHocMessageFragment = new AdHocMessageFragment();
    private ImageButton sendButton = null;
    private LinearLayout bottomIconBar = null;
    private ImageView conversationDetailStatus = null;
    private EditTextBackEvent typeMessage = null;
    private ImageView attachedThumbnail = null;
    private FrameLayout mAttachmentLayout = null;
    private ImageView mVideoPlayIcon = null;
    private EditTextBackEvent textMessageAttachment = null;
    private EditTextBackEvent editText = null;
    private ImageView btnCall = null;
    private boolean isSoftKBVisible = false;
    private boolean isEmojiVisible = false;
    private BitmapDrawable background = null;
    private boolean isTextInTypeMessage = false;
    private ImageButton shareButton = null;
    private boolean mReceiverRegistered = false;
    private IAttachmentModel mAttachmentModel = null;

    // Only the keyboard appearing is handled: it collapses the emoji buffer. A hide event changes
    // nothing.
    SoftKeyboardChangeListener softKeyboardChangeListener = new SoftKeyboardChangeListener() {

        @Override
        public void onSoftKeyboardChange(boolean isVisible) {
            if (isVisible) {
                keyboardBufferView.setVisibility(View.GONE);
            }
        }
    };

    View.OnClickListener optionsMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOptionMenu();
        }
    };

    // The activity supplies its own implementation later, which forwards to `resendMessage`.
    protected interface ResendMessageClickListener {
        public void onResendMessageClick(NgnConversationDetail conversationDetailItem);

    }

    /**
     * When activity starts up.
     *
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KinLog.i("SmartChat::ConversationDetailFragment", "Enter onCreate()");

        // This runs before `super.onCreate`, so it sees the raw saved state, which is null on a
        // fresh start.
        restoreCameraPictureUri(savedInstanceState);
        // The theme has to be set before `super.onCreate` and `setContentView`, otherwise it is
        // not applied to this window.
        setTheme(R.style.ConversationDetailTheme);
        super.onCreate(savedInstanceState);
        // The flag is static and outlives any one instance, so each new instance resets it here.
        isActivityFinished = false;
        startHandlerThreads();

        // Get the screen dimensions
        Point size = new Point();
        WindowManager w = getWindowManager();
        int Measuredwidth = 0;
        // `Display.getSize` exists from API 13; older devices fall back to the deprecated
        // `getWidth`.
        if (Build.VERSION.SDK_INT >= 13) {
            w.getDefaultDisplay().getSize(size);
            Measuredwidth = size.x;
        } else {
            Display d = w.getDefaultDisplay();
            Measuredwidth = d.getWidth();
        }

        // The width is in physical pixels, not dp. A width of exactly 480 still picks the small
        // layout, and 481 picks the normal one.
        if (Measuredwidth <= 480) { // small
            KinLog.d("SmartChat::ConversationDetailFragment", "picking layout & <=480");
            setContentView(R.layout.conversation_detail_layout_s2);
        } else { // large
            KinLog.d("SmartChat::ConversationDetailFragment", "picking normal layout");
            setContentView(R.layout.conversation_detail_layout);
        }

        Intent intent = getIntent();
        // With the EXIT extra the activity finishes right after inflating its layout. No receivers
        // are registered, so `mReceiverRegistered` stays false.
        boolean isExit = intent.getBooleanExtra("EXIT", false);
        if (isExit == true) {
            KinLog.i("SmartChat::ConversationDetailFragment", "Exit CDV Activity()");
            finish();
        } else {
            processIntentParams(getIntent());
            // A true result skips all registration and view wiring below, leaving every view field
            // null.
            boolean returnAct = handleThreadIfNotExists();
            if (!returnAct) {
                registerForEvents();
                registerForSipEvents();
                registerMessageUpdateReceiver();
                registerMMSUpdates();
                // This is set only after all four registrations, so it reliably tells whether they
                // ran.
                mReceiverRegistered = true;
                
                /*
                 * Establish the setting
                 */
                INgnConfigurationService mConfigurationService = NgnEngine.getInstance()
                        .getConfigurationService();

                /*
                 * Configure the Action Bar
                 */
                ActionBar mActionBar = getActionBar();
                // Without an action bar the whole widget setup is skipped. All view fields then
                // stay null, and listeners that use them cannot run safely.
                if (null == mActionBar) {
                    KinLog.e("SmartChat::ConversationDetailFragment", "null == mActionBar");
                } else {
                    mActionBar.setNavigationMode(ActionBar.DISPLAY_SHOW_CUSTOM);
                    mActionBar.setCustomView(R.layout.conversation_detail_actionbar_layout);
                    mActionBar.setDisplayShowCustomEnabled(true);
                    mActionBar.setDisplayShowTitleEnabled(false);
                    mActionBar.setDisplayUseLogoEnabled(false);
                    mActionBar.setDisplayShowHomeEnabled(false);
    
                    /* clear what was earlier there in notification bar */
                    if (notify_type != null && notify_type.equalsIgnoreCase("notify")) {
                        KinLog.d("SmartChat::ConversationDetailFragment", "clear notifications");
                        Notifications.clearNotifications(NgnApplication.getContext());
                    }
    
                    /*
                     * Configure the widgets on the custom action bar
                     */
                    conversationDetailBackground = (RelativeLayout) this
                            .findViewById(R.id.conversation_detail_bg);
                    // `editText` and `typeMessage` refer to the same view.
                    editText = typeMessage = (EditTextBackEvent) this
                            .findViewById(R.id.editText);
    
                    btnCall = (ImageView) this.findViewById(R.id.cellular_call_img);
    
                    KinLog.d("SmartChat::ConversationDetailFragment", "NgnSipService.isAppRegistered : typeMessage : " + typeMessage);
                    String imagePath = mConfigurationService
                            .getString(
                                    "PREF_SELECTED_WALLPAPER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                    NgnConfigurationEntry.DEFAULT_PREF_SELECTED_WALLPAPER);
                    // A null wallpaper path leaves the layout's own background in place.
                    if (imagePath != null) {
                        KinLog.d("SmartChat::ConversationDetailFragment", "imagePath : " + imagePath);
                        try {
                            background = new BitmapDrawable(imagePath);
                            conversationDetailBackground.setBackgroundDrawable(background);
                        } catch (OutOfMemoryError e) {
                            KinLog.e("SmartChat::ConversationDetailFragment", "OutOfMemoryError : " + e.toString());
                            System.gc();
                            try {
                                background = new BitmapDrawable(
                                        selectedImagePath);
                                conversationDetailBackground.setBackgroundDrawable(background);
                            } catch (OutOfMemoryError ex) {
                                KinLog.e("SmartChat::ConversationDetailFragment", "OutOfMemoryError : " + e.toString());
                                System.gc();
                                background = new BitmapDrawable(
                                        selectedImagePath);
                                conversationDetailBackground.setBackgroundDrawable(background);
                            }
                        }
                    } else {
                        KinLog.i("SmartChat::ConversationDetailFragment", "imagePath is null");
                    }
    
                    // The custom action bar root is cast to RelativeLayout, so its layout must
                    // keep that root type.
                    RelativeLayout mview = (RelativeLayout) mActionBar
                            .getCustomView();
                    ImageButton conversationDetailPhoto = (ImageButton) mview
                            .findViewById(R.id.conversation_detail_photo);
                    conversationDetailPhoto.setOnClickListener(this);
    
                    conversationDetailStatus = (ImageView) mview
                            .findViewById(R.id.conversation_detail_status);
                    conversationDetailStatus.setVisibility(View.GONE);
    
                    ImageButton conversationDetailMenu = (ImageButton) mview
                            .findViewById(R.id.conversation_detail_menu);
                    conversationDetailMenu
                            .setOnClickListener(optionsMenuListener);
    
                    shareButton = (ImageButton) this.findViewById(R.id.share_button);
                    shareButton.setOnClickListener(this);
                    shareButton.setVisibility(View.VISIBLE);
    
                    // The attachment icon reflects whether the registration response includes
                    // chat.
                    if (RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithChat) {
                        shareButton
                                .setImageResource(R.drawable.button_add_rcs_attachachment);
                    } else {
                        shareButton
                                .setImageResource(R.drawable.button_add_attachachment);
                    }
    
                    sendButton = (ImageButton) this.findViewById(R.id.send_message);
                    mAttachmentLayout = (FrameLayout) this
                            .findViewById(R.id.attachment_layout);
    
                    final View.OnTouchListener lowerButtonListener = new View.OnTouchListener() {
                        // Fraction of the view height, measured from the top, that accepts
                        // presses.
                        private final static double BUTTON_HIT_LOWEST_LIMIT = 0.8;
    
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
    
                            boolean handled = false;
                            int action = event.getAction();
                            int y = (int) event.getY();
                            int h = v.getHeight();
                            // The hit area is the top 80% of the view, and a touch dragged above
                            // the view (negative y) is outside it. For example, with a height of
                            // 100 px, y = 0..80 counts as a hit and y = 85 does not.
                            boolean onHitArea = (0 <= y) && (y <= h * BUTTON_HIT_LOWEST_LIMIT);
    
                            KinLog.i("SmartChat::ConversationDetailFragment", "cellularCallLayout onTouch; action : " + 
                                                                              action      + 
                                                                              " ; onHitArea : " + onHitArea);
                            
                            // Pressed-state handling. DOWN inside the area shows the pressed
                            // background. MOVE outside it restores the normal background. UP
                            // inside it restores the background and fires the click. Returning
                            // false lets the view's own touch handling take the event instead.
                            switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (onHitArea) {
                                    v.setBackgroundResource(R.drawable.call_button_pressed_background);
    
                                    // Since we handled the event, and don't want
                                    // to do anything else with it, return true.
                                    handled = true;
                                }
    
                                KinLog.i("SmartChat::ConversationDetailFragment","handled : " + handled);
                                break;
    
                            case MotionEvent.ACTION_MOVE:
                                if (!onHitArea) {
                                    v.setBackgroundResource(R.drawable.call_button_normal_background);
    
                                    // Since we handled the event, and don't want
                                    // to do anything else with it, return true.
                                    handled = true;
                                }
    
                                break;
    
                            case MotionEvent.ACTION_UP:
                                if (onHitArea) {
                                    v.setBackgroundResource(R.drawable.call_button_normal_background);
    
                                    // Since we handled the event, and don't want
                                    // to do anything else with it, return true.
                                    handled = true;
                                            
                                    KinLog.i("SmartChat::ConversationDetailFragment", "onClick is triggered");
    
                                    // Call onClick event on button up event
                                    onClick(v);
                                }
    
                                KinLog.i("SmartChat::ConversationDetailFragment","handled : " + handled);
                                break;
    
                            default:
                                break;
                            }
    
                            return handled;
                        }
    
                    };
    
                    LinearLayout cellularCallLayout = (LinearLayout) this
                            .findViewById(R.id.cellular_call_layout);
                    // Both call layouts share one listener, so they get identical hit-area and
                    // pressed-state rules.
                    cellularCallLayout.setOnTouchListener(lowerButtonListener);
                    cellularCallLayout.setEnabled(true);
    
                    // The Wi-Fi call icon appears only when the feature is enabled, the app is
                    // registered, and the registration response includes MMTel. Any one missing
                    // shows the plain call icon.
                    if (FeaturesUtil
                            .isWiFiCallingFeatureEnabled(ConversationDetailFragment.this)
                            && NgnSipService.isAppRegistered
                            && RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell) {
                        btnCall.setImageResource(R.drawable.ic_wifi_call_normal);
                    } else {
                        btnCall.setImageResource(R.drawable.ic_call_normal);
                    }
    
                    LinearLayout elloCallLayout = (LinearLayout) this
                            .findViewById(R.id.ello_call_layout);
                    elloCallLayout.setOnTouchListener(lowerButtonListener);
    
                    keyboardBufferView = (LinearLayout) findViewById(R.id.emoji_keyboard_buffer);
                    bottomIconBar = (LinearLayout) this.findViewById(R.id.bottom_icon_bar);
                    updateVisibility(bottomIconBar, View.VISIBLE);
                    KinLog.d("SmartChat::ConversationDetailFragment", "NgnSipService.isAppRegistered : " + NgnSipService.isAppRegistered);
    
                    setTextHintEllo();
                    // The emoji helper exists only below KitKat. Every later use of `helper` has
                    // to sit behind a `!hasKitKat()` check or come after one in a short-circuit.
                    if (!UIUtils.hasKitKat()) {
                        helper = new EmoticonsViewHelper(this, conversationDetailBackground,
                                typeMessage, getSupportFragmentManager(), this, switchKeyboardListener,
                                softKeyboardChangeListener);
                    } else {
                        KinLog.i("SmartChat::ConversationDetailFragment", "KitKat device ");
                    }
                    // The tag marks a text selection (long press) in progress
                    typeMessage.setTag(false);
                    typeMessage.setOnTouchListener(new View.OnTouchListener() {
    
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            KinLog.i("SmartChat::ConversationDetailFragment", "typeMessage onTouch event.getAction(): " + event.getAction());
    
                            // Only ACTION_UP counts as the user opening the keyboard. It hides the
                            // icon bar and grabs focus. The listener returns false so the EditText
                            // still handles the touch itself.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                KinLog.i("SmartChat::ConversationDetailFragment", "onTouch isEmojiKeyboardVisible bottomIconBar remove ");
                                isSoftKBVisible = true;
                                updateVisibility(bottomIconBar, View.GONE);
                                typeMessage.setTextColor(getResources().getColor(
                                        R.color.message_input_text));
                                updateViewFocus(typeMessage, true);
    
                                if (!isEmojiVisible && !UIUtils.hasKitKat()) {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "onTouch isEmojiKeyboardVisible false ");
                                    keyboardBufferView.setVisibility(View.GONE);
                                } else {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "onTouch isEmojiKeyboardVisible true ");
                                }
                                updateSendButton();
                            }
                            return false;
                        }
                    });
    
                    typeMessage.setOnEditTextImeBackListener(new EditTextImeBackListener() {
    
                        @Override
                        public void onImeBack(EditText ctrl, String text) {
                            KinLog.i("SmartChat::ConversationDetailFragment", "typeMessage onImeBack");
    
                            // A true tag means a long-press text selection is active. Back then
                            // keeps focus and only clears the tag, rather than hiding the
                            // keyboard.
                            if (typeMessage.getTag() != null && (boolean) typeMessage.getTag()) {
                                KinLog.i("SmartChat::ConversationDetailFragment", "typeMessage has been long pressed");
                                updateViewFocus(typeMessage, true);
                                typeMessage.setTag(false);
                            } else {
                                KinLog.i("SmartChat::ConversationDetailFragment", "typeMessage onImeBack Set isSoftKBVisible/isEmojiVisible false");
                                // `helper` is only dereferenced when the device is older than
                                // KitKat. That is the only case in which it was constructed.
                                if (!UIUtils.hasKitKat() && isEmojiVisible) {
                                    helper.hideEmojiKeyboard();
                                    isEmojiVisible = false;
                                } else {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "typeMessage + This is Kit Kat device");
                                }
                                updateViewFocus(typeMessage, false);
                                isSoftKBVisible = false;
                                updateSendButton();
                                if (UIUtils.hasKitKat()) {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device donot show Emoticons icon");
                                    switchKeyboardButton.setVisibility(View.GONE);
                                } else if (!isEmojiVisible) {
                                    switchKeyboardButton.setVisibility(View.VISIBLE);
                                    switchKeyboardButton
                                            .setImageDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.switch_keyboard_emoticon_imageview));
                                }
                            }
                        }
                    });
    
                    typeMessage.addTextChangedListener(new TextWatcher() {
    
                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                int count, int after) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter beforeTextChanged : typeMessage");
                        }
    
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter onTextChanged : typeMessage");
                            if (UIUtils.hasKitKat()) {
                                mAdHocMessageFragment.emojiRestrict(s, typeMessage);
                            }
    
                            // Emptying the field restores the hint text.
                            if (s.toString().length() == 0) {
                                setTextHintEllo();
                            }
                        }
    
                        @Override
                        public void afterTextChanged(Editable s) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter afterTextChanged : typeMessage");
                            // Short-circuit order matters here. On KitKat `helper` is never
                            // created and stays null, so `UIUtils.hasKitKat()` must stay first;
                            // reversing the operands would throw a NullPointerException on every
                            // keystroke.
                            if (UIUtils.hasKitKat() || helper.isAddingSpan()) {
                                KinLog.i("SmartChat::ConversationDetailFragment",
                                        "This is Kit Kat device");
                                mAdHocMessageFragment.restrictText(s, typeMessage);
                                // A null or empty Editable counts as no text and disables sending
                                // via `updateSendButton`.
                                if (s != null && !s.toString().isEmpty()) {
                                    isTextInTypeMessage = true;
                                } else {
                                    isTextInTypeMessage = false;
                                }
                                updateSendButton();
                            } else {
                                if (s != null && !s.toString().isEmpty()) {
                                    isTextInTypeMessage = true;
                                } else {
                                    isTextInTypeMessage = false;
                                }
                                updateSendButton();
                            }
                            // removing reference of file here
                            if (!hasAttachment)
                                mAttachmentModel = null;
                        }
                    });
                    typeMessage
                            .setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {
    
                                @Override
                                public void onTextSelectionChange(
                                        int selectionStart, int selectionEnd) {
                                    KinLog.d("SmartChat::ConversationDetailFragment",
                                            "Enter onTextSelectionChange : typeMessage selectionStart: "
                                                    + selectionStart
                                                    + " selectionEnd: "
                                                    + selectionEnd);
    
                                    // Any non-empty selection marks a long press in progress. The
                                    // next IME back press uses this to keep focus.
                                    if (selectionStart != selectionEnd) {
                                        KinLog.d("SmartChat::ConversationDetailFragment",
                                                "Enter onTextSelectionChange : setTag set true");
                                        ((EditTextBackEvent) typeMessage).setTag(true);
                                        if (bottomIconBar.getVisibility() == View.VISIBLE) {
                                            KinLog.d("SmartChat::ConversationDetailFragment",
                                                    "bottomIconBar is visible");
                                            updateVisibility(bottomIconBar, View.GONE);
                                        }
                                    }
                                }
                            });
                    typeMessage.setOnFocusChangeListener(mOnFocusChangeListener);
                    attachedThumbnail = (ImageView) findViewById(R.id.attached_thumbnail);
                    attachedThumbnail.setOnClickListener(this);
                    attachedThumbnail
                            .setOnLongClickListener(new View.OnLongClickListener() {
    
                                @Override
                                public boolean onLongClick(View v) {
                                    KinLog.d("SmartChat::ConversationDetailFragment", "attachedThumbnail onLongClick");
                                    attachedThumbnail
                                            .setBackgroundResource(R.drawable.attachment_imageview_highlighted);
                                    deleteImage();
                                    return false;
                                }
                            });
    
                    textMessageAttachment = (EditTextBackEvent) findViewById(R.id.editTextAttach);
                    textMessageAttachment.setTag(false);
    
                    // Deleting the attachment takes two steps. The first DEL with the caret at the
                    // start (or in an empty field) highlights the thumbnail, and the second
                    // removes the attachment. The counter belongs to this listener instance and is
                    // reset only when the attachment is removed.
                    View.OnKeyListener listener = new View.OnKeyListener() {
    
                        int deletePressed = 0;
                        int cursorPosition = 0;
    
                        @Override
                        public boolean onKey(View v, int keyCOde, KeyEvent event) {
                            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                    && (keyCOde == KeyEvent.KEYCODE_DEL)) {
                                KinLog.d("SmartChat::ConversationDetailFragment", "KEYCODE_DEL : deletePressed:: "
                                        + deletePressed);
                                // Example: the text is "hi" with the caret before the "h". The
                                // first DEL highlights the thumbnail and the second removes it.
                                // With the caret after the "h", neither branch runs.
                                cursorPosition = textMessageAttachment.getSelectionStart();
                                KinLog.d("SmartChat::ConversationDetailFragment",
                                        "Cursor Position :: " + cursorPosition);
                                if (textMessageAttachment != null
                                        && (textMessageAttachment
                                        .getText()
                                        .toString()
                                        .isEmpty() || cursorPosition == 0)) {
                                    if (deletePressed == 0) {
                                        KinLog.i("SmartChat::ConversationDetailFragment", "Highlight image");
                                        deletePressed++;
                                        attachedThumbnail
                                                .setBackgroundResource(R.drawable.attachment_imageview_highlighted);
                                    } else if (deletePressed == 1) {
                                        KinLog.i("SmartChat::ConversationDetailFragment", "Remove attachment");
                                        deletePressed = 0;
                                        removeAttachment();
                                        if (typeMessage != null) {
                                            KinLog.i("SmartChat::ConversationDetailFragment", "Set selection at start");
                                            typeMessage.setSelection(0);
                                        }
                                    } else
                                        KinLog.i("SmartChat::ConversationDetailFragment", "KEYCODE_DEL : Do nothing");
                                } else
                                    KinLog.i("SmartChat::ConversationDetailFragment",
                                            "KEYCODE_DEL : textMessageAttachment is not empty");
                            }
                            // Returning false lets the EditText still apply the DEL key itself.
                            return false;
                        }
                    };
                    textMessageAttachment
                            .setOnEditTextImeBackListener(new EditTextImeBackListener() {
    
                                @Override
                                public void onImeBack(EditText ctrl, String text) {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "textMessageAttachment onImeBack");
                                    // As with the main input, a long-press selection turns back
                                    // into keep-focus and clears the tag.
                                    if (textMessageAttachment.getTag() != null && (boolean) textMessageAttachment.getTag()) {
                                        updateViewFocus(textMessageAttachment, true);
                                        textMessageAttachment.setTag(false);
                                        KinLog.i("SmartChat::ConversationDetailFragment", "textMessageAttachment onImeBack updateViewFocus ");
                                    } else {
                                        if (!UIUtils.hasKitKat() && isEmojiVisible) {
                                            helper.hideEmojiKeyboard();
                                            isEmojiVisible = false;
                                        } else {
                                            KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device");
                                        }
                                        updateViewFocus(textMessageAttachment, false);
                                        isSoftKBVisible = false;
                                        KinLog.i("SmartChat::ConversationDetailFragment", "textMessageAttachment onImeBack " + "Set isSoftKBVisible/isEmojiVisible false ");
                                        if (UIUtils.hasKitKat()) {
                                            KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device donot show Emoticons icon");
                                            switchKeyboardButton.setVisibility(View.GONE);
                                        } else {
                                            // Below KitKat, back always shows the emoticon switch
                                            // button here. The main input shows it only when the
                                            // emoji panel is closed.
                                            switchKeyboardButton.setVisibility(View.VISIBLE);
                                            switchKeyboardButton
                                                    .setImageDrawable(getResources()
                                                            .getDrawable(
                                                                    R.drawable.switch_keyboard_emoticon_imageview));
                                        }
                                    }
                                }
                            });
    
                    textMessageAttachment.setOnTouchListener(new View.OnTouchListener() {
    
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            KinLog.i("SmartChat::ConversationDetailFragment", "textMessageAttachment onTouch");
                            boolean result = true;
                            // While the DTMF keypad is shown, the touch is consumed by returning
                            // true. The attachment field then neither takes focus nor opens a
                            // keyboard.
                            if (!isDTMFKeyPadVisible) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    KinLog.i("SmartChat::ConversationDetailFragment", "textMessageAttachment onTouch ACTION_UP ");
                                    isSoftKBVisible = true;
                                    updateVisibility(bottomIconBar, View.GONE);
                                    updateViewFocus(textMessageAttachment, true);
                                    // Below KitKat, if the emoji panel is closed, the buffer is
                                    // collapsed for the system keyboard; otherwise the emoji panel
                                    // is recorded as showing. On KitKat neither branch changes
                                    // state.
                                    if(!UIUtils.hasKitKat() && !isEmojiVisible)
                                        keyboardBufferView.setVisibility(View.GONE);
                                    else
                                        if (!UIUtils.hasKitKat())
                                            isEmojiVisible = true;
                                }
                                // Returning false lets the EditText place the caret and show the
                                // keyboard as usual.
                                result = false;
                              } else {
                                  KinLog.i("SmartChat::ConversationDetailFragment", "DTMF keypad visible... Do not handle this touch");
                              }
                             return result;
                        }
                    });
    
                    textMessageAttachment.setOnKeyListener(listener);
                    textMessageAttachment.addTextChangedListener(new TextWatcher() {
    
                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                int count, int after) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter beforeTextChanged : textMessageAttachment s: " + s);
                        }
    
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter onTextChanged : textMessageAttachment : " + s);
                        }
    
                        @Override
                        public void afterTextChanged(Editable s) {
                            KinLog.i("SmartChat::ConversationDetailFragment",
                                    "Enter afterTextChanged : textMessageAttachment : " + s);
    
                            // Same ordering rule as the main input. The KitKat check must come
                            // before `helper.isAddingSpan()` because `helper` is null on KitKat
                            // devices.
                            if (UIUtils.hasKitKat() || helper.isAddingSpan()) {
                                KinLog.i("SmartChat::ConversationDetailFragment",
                                        "textMessageAttachment This is Kit Kat device");
                            } else {
                                // Typing into the caption restores the thumbnail from its
                                // highlighted delete state to normal.
                                if (s != null && !s.toString().isEmpty()) {
                                    attachedThumbnail
                                            .setBackgroundResource(R.drawable.attachment_imageview_normal);
                                }
    
                            }
                        }
                    });
                    textMessageAttachment
                            .setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {
    
                                @Override
                                public void onTextSelectionChange(
                                        int selectionStart, int selectionEnd) {
                                    KinLog.d("SmartChat::ConversationDetailFragment",
                                            "Enter onTextSelectionChange : textMessageAttachment selectionStart: "
                                                    + selectionStart
                                                    + " selectionEnd: "
                                                    + selectionEnd);
                                    // A non-empty selection in the caption marks a long press and
                                    // hides the icon bar.
                                    if (selectionStart != selectionEnd) {
                                        ((EditTextBackEvent) textMessageAttachment).setTag(true);
                                        KinLog.d("SmartChat::ConversationDetailFragment",
                                                "textMessageAttachment onTextSelectionChange : set setTag true");
                                        if (bottomIconBar.getVisibility() == View.VISIBLE) {
                                            KinLog.d("SmartChat::ConversationDetailFragment",
                                                    "bottomIconBar is visible");
                                            updateVisibility(bottomIconBar, View.GONE);
                                        }
                                    }
                                }
                            });
                    textMessageAttachment
                            .setOnFocusChangeListener(mOnFocusChangeListener);
    
                    mVideoPlayIcon = (ImageView) findViewById(R.id.video_play_icon);
    
                    mResendMessageClickListener = new ResendMessageClickListener() {
    
                        @Override
                        public void onResendMessageClick(
                                NgnConversationDetail conversationDetailItem) {
                            resendMessage(conversationDetailItem);
                        }
                    };
    
                    // A "decline" notification opens with the keyboard treated as visible and the
                    // icon bar hidden.
                    if (notify_type != null 
                            && notify_type.equalsIgnoreCase("decline")) {
                            isSoftKBVisible = true;
                            updateVisibility(bottomIconBar, View.GONE);
                    }
    
                    numberDialedfld = (TextView) findViewById(R.id.keypad_dialed_digit_number);
                    // This starts the dialed-digits field empty.
                    setText("");
    
                    // switch button keyboard
                    switchKeyboardButton = (ImageButton) findViewById(R.id.switch_keyboard_button);
                    switchKeyboardButton.setOnClickListener(switchKeyboardListener);
    
                    // The emoticon switch is offered only below KitKat, matching where `helper`
                    // exists.
                    if (!UIUtils.hasKitKat()) {
                        switchKeyboardButton.setVisibility(View.VISIBLE);
                        switchKeyboardButton.setOnKeyListener(new View.OnKeyListener() {
    
                            @Override
                            public boolean onKey(View v, int keyCode,
                                    KeyEvent event) {
                                if (keyCode == 0) {
                                    switchKeyboardButton
                                            .setBackgroundDrawable(getResources()
                                                    .getDrawable(
                                                    R.drawable.conversation_list_background_pressed));
                                } else if (keyCode == 1) {
                                    switchKeyboardButton
                                            .setBackgroundColor(getResources()
                                                    .getColor(
                                                    android.R.color.transparent));
                                }
                                return false;
                            }
                        });
                    } else {
                        KinLog.i("SmartChat::ConversationDetailFragment", "This is Kit Kat device donot show Emoticons icon");
                        switchKeyboardButton.setVisibility(View.GONE);
                    }
    
                    // "mocallintent" dials the static `nonContactNumber` right away.
                    // "smscallintent" only focuses the message field.
                    if (notify_type != null
                            && notify_type.equalsIgnoreCase("mocallintent")) {
                        makeCall(nonContactNumber);
                    } else if (notify_type != null
                            && notify_type.equalsIgnoreCase("smscallintent")) {
                        updateViewFocus(typeMessage, true);
                    }
    
                    // Attachment state is reset before the send button is evaluated, so the button
                    // reflects text alone.
                    hasAttachment = false;
                    hideAttachmentView();
                    updateSendButton();
    
                    Bundle b = intent.getExtras();
    
                    // When `isForMoCall` is set, the extras bundle is expected to exist.
                    // `getString` returns null if "number_dialed" is absent, and `getInt` returns
                    // 0 if "call_category" is absent.
                    if (isForMoCall) {
                        initiateVoiceChat(b.getString("number_dialed"),
                                b.getInt("call_category"));
                    }
                    
                    // The draft is requested last, after the input fields and their watchers are
                    // wired.
                    getDraftMessage();
                }
            }
        }
    }

}
