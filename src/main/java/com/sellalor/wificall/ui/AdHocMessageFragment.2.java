package com.sellalor.wificall.ui;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.adhoc.custom.views.BubbleEditText;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.UIUtils;

/**
 * Compose screen for one message to recipients picked as bubbles, with text, emoji and an optional
 * single attachment.
 */
public class AdHocMessageFragment extends FragmentActivity implements View.OnClickListener, BubbleEditText.TokenListener {

	private ContactsBubbleEditText searchContact = null;
	private AddHocMessageListAdapter mAddHocMessageListAdapter;
	private SearchNumberFormattingTextWatcher mSearchNumberFormattingTextWatcher;

	private EditTextBackEvent typeTextMsg = null;
	private EditTextBackEvent typeTextMsgAttach = null;
	private TextView transitionText = null;
	private boolean isTextInTypeMessage = false;
	private boolean hasAttachment = false;
	private boolean isMessageSent = false;
	ImageButton addRecipient = null;
	private boolean isSoftKBVisible = false;
	private boolean isEmojiVisible = false;
	private ImageButton sendButton = null;
	private EditTextBackEvent editText;
	/**
	 * Static, so it outlives a single instance; onCreate clears it each time the screen is built.
	 */
	private static boolean isActivityFinished = false;
	private boolean mReceiverRegistered = false;
	private BroadcastReceiver mBroadCastRecv;

	private ImageButton shareButton;
	private Dialog progressDialog;
	private ImageView attachedThumbnail = null;
	private EmoticonsViewHelper helper;
	private boolean isMMSToastAlreadyShown;
	/**
	 * Static like isActivityFinished and cleared in onCreate, so a flag from an earlier instance
	 * does not carry over.
	 */
	public static boolean isEmojiAdded = false;

	
	/*
	 * Onclick Listener for Switch Keyboard Button.
	 */
	private final View.OnClickListener switchKeyboardListener = new View.OnClickListener() {
		public void onClick(View v) {
			KinLog.i("SmartChat::AdHocMessageFrraagment", "Enter switchKeyboardListener View:" + v);
			switchKeyboardAction();
		}
	};
	
	/**
	 * Called by the list adapter when the user picks a contact number; the choice goes into the To
	 * field.
	 */
	interface SelectNumberListener {
		void onSelectNumber(String name, String number, int contactId);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 KinLog.i("SmartChat::AdHocMessageFrraagment", "onCreate()");
		// The theme has to be set before super.onCreate so the window and the views inflated later
		// use it.
		setTheme(R.style.AdHocTheme);
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// A share while this app is not the default SMS app only shows a toast and finishes; none
		// of the setup below runs.
		if(i != null && i.getAction() != null && i.getAction().equals(Intent.ACTION_SEND) && !(UIUtils.isDefaultSmsApp())){
			KinLog.i("SmartChat::AdHocMessageFrraagment","Attachments are being shared using SC and SC is not default app.show toast and return ");
			Toast.makeText(this, getResources().getString(R.string.toast_ello_is_not_a_default_app), Toast.LENGTH_SHORT).show();
			finish();
		}
		else{
			Point size = new Point();
			// Reset the static flags, which may still hold values from an earlier instance.
			isActivityFinished = false;
			isEmojiAdded = false;
			WindowManager w = getWindowManager();
 			restoreCameraPictureUri(savedInstanceState);
			progressDialog = DialogFactory.progressDialog(this,
					getResources().getString(R.string.progress_creating_thumbnail));
			int Measuredwidth;
			// Display.getSize exists only from API 13; older devices use the deprecated getWidth.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				w.getDefaultDisplay().getSize(size);
				Measuredwidth = size.x;
			} else {
				Display d = w.getDefaultDisplay();
				Measuredwidth = d.getWidth();
			}

			// Screens 480 pixels wide or less get the smaller _s2 layout.
			if (Measuredwidth <= 480) {
				KinLog.d("SmartChat::AdHocMessageFrraagment","picking mmtel layout & <=480");
				 setContentView(R.layout.ad_hoc_message_layout_s2);	
			} else {							
				setContentView(R.layout.ad_hoc_message_layout);
			}

			RelativeLayout adhocMessageLayout = (RelativeLayout) findViewById(R.id.adhocMessageLayout);
			ActionBar mActionBar = getActionBar();

			// Without an action bar onCreate stops here: no listeners, no receiver and no handling
			// of the launch intent.
			if (null == mActionBar) {
				KinLog.e("SmartChat::AdHocMessageFrraagment","null == mActionBar");
				return;
			}
			mActionBar.setNavigationMode(ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.setCustomView(R.layout.ad_hoc_message_actionbar_layout);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayUseLogoEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);

			isMessageSent = false;
			
			RelativeLayout toLayout = (RelativeLayout) findViewById(R.id.to_tab);
			addRecipient = (ImageButton) findViewById(R.id.add_recipient);
			Utils.increaseClickArea(toLayout, addRecipient, 200);
			addRecipient.setOnClickListener(this);
			
			shareButton = (ImageButton) findViewById(R.id.share_button);
			updateShareButton();
			shareButton.setOnClickListener(this);
			shareButton.setVisibility(View.VISIBLE);

			sendButton = (ImageButton) findViewById(R.id.send_message);
			sendButton.setOnClickListener(this);

			transitionText = (TextView) findViewById(R.id.transition_text_adhoc);
			Button discardButton = (Button) findViewById(R.id.discard_but);
			discardButton.setOnClickListener(this);

			
			SelectNumberListener selectNumberListener = new SelectNumberListener() {
				public void onSelectNumber(String name, String number, int contactId) {
					setNumberForTofield(name, number, contactId);
				}
			};
			mAddHocMessageListAdapter = new AddHocMessageListAdapter(this, selectNumberListener);
			ListView toSearchList = (ListView) findViewById(android.R.id.list);
			toSearchList.setAdapter(mAddHocMessageListAdapter);
			searchContact = (ContactsBubbleEditText) findViewById(R.id.search_contact);
			searchContact.setTokenListener(this);
			searchContact.setVerticalScrollBarEnabled(true);
			searchContact.setMovementMethod(ScrollingMovementMethod.getInstance());
			mSearchNumberFormattingTextWatcher = new SearchNumberFormattingTextWatcher();
			searchContact.addTextChangedListener(mSearchNumberFormattingTextWatcher);
			 
			
			searchContact.setOnEditTextImeBackListener(new EditTextImeBackListener() {
				@Override
				public void onImeBack(EditText ctrl, String text) {
					KinLog.i("SmartChat::AdHocMessageFrraagment", "searchContact onImeBack");

					isSoftKBVisible = false;
					ImageButton switchKeyboardButton = (ImageButton) findViewById(R.id.switch_keyboard_button);
					if(!UIUtils.hasKitKat()){
						if(isEmojiVisible){	
							helper.hideEmojiKeyboard();
							isEmojiVisible = false;
						}
						switchKeyboardButton.setVisibility(View.VISIBLE);
						switchKeyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_keyboard_emoticon_imageview));
					}else{
						KinLog.i("SmartChat::AdHocMessageFrraagment", "It is Kit-Kat device. Do not show Emoticons icon");
						switchKeyboardButton.setVisibility(View.GONE);
					}
				}
			});

			
			// Focus moves from the recipient field to the message text.
			searchContact.setNextFocusForwardId(R.id.editText);
			searchContact.setOnTouchListener(onSearchContactTouchListener);
		
			typeTextMsg = (EditTextBackEvent) findViewById(R.id.editText);
			// The tag is TRUE while text is selected (set by the selection listener); the IME back
			// handler reads and clears it.
			typeTextMsg.setTag(Boolean.valueOf(false));
			typeTextMsg.setSelection(typeTextMsg.getText().length());
			typeTextMsg.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// emojiRestrict runs only on KitKat and later; on older devices emoji come
					// through EmoticonsViewHelper instead.
					if(UIUtils.hasKitKat())
						emojiRestrict(s,typeTextMsg);
				}
				public void afterTextChanged(Editable s) {
					KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsg afterTextChanged");
					if (s != null && !s.toString().isEmpty()) {
						isTextInTypeMessage = true;
					} else {
						isTextInTypeMessage = false;
					}	
					// restrictText runs before updateSendButton, so the button state follows the
					// text as restricted.
					restrictText(s,typeTextMsg);
					updateSendButton();
				}
			});

			typeTextMsg.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						isSoftKBVisible = true;
						updateViewFocus(typeTextMsg, true);
						if(!UIUtils.hasKitKat() && !isEmojiVisible) {
							
							if(typeTextMsg.hasFocus()){
								KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsg.hasFocus()");
							}
							findViewById(R.id.emoji_keyboard_buffer).setVisibility(View.GONE);
						} 
					}
					// Returning false lets the EditText still handle the touch, so the caret and
					// the keyboard behave as usual.
					return false;
				}
			});
			
		typeTextMsg.setOnFocusChangeListener(mOnFocusChangeListener);
			
			typeTextMsg.setOnEditTextImeBackListener(new EditTextImeBackListener() {
				
				@Override
				public void onImeBack(EditText ctrl, String text) {
					
					KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsg onImeBack");
					// A back press while text is selected only ends the selection and keeps focus;
					// the keyboard is not treated as closed.
					if(typeTextMsg.getTag() != null && (Boolean) typeTextMsg.getTag()){
						KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsg has been long pressed");
						typeTextMsg.setTag(Boolean.valueOf(false));
						updateViewFocus(typeTextMsg, true);
					}
					else
					if(isSoftKBVisible || isEmojiVisible){
						updateViewFocus(typeTextMsg, false);
						isSoftKBVisible = false;
						ImageButton switchKeyboardButton = (ImageButton) findViewById(R.id.switch_keyboard_button);
						if(!UIUtils.hasKitKat()){
							if(isEmojiVisible){
								isEmojiVisible = false;
							}
							switchKeyboardButton.setVisibility(View.VISIBLE);
							switchKeyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_keyboard_emoticon_imageview));
						}
						else{
							KinLog.i("SmartChat::AdHocMessageFrraagment", "It is Kit-Kat device. Do not show Emoticons icon");
							switchKeyboardButton.setVisibility(View.GONE);
						}
					}
				}
			});
			
			typeTextMsg.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener(){
				public void onTextSelectionChange(int selectionStart, int selectionEnd){
					KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter onTextSelectionChange : typeTextMsg selectionStart: "+selectionStart+" selectionEnd: "+ selectionEnd);						
					if(selectionStart!=selectionEnd){
						typeTextMsg.setTag(Boolean.valueOf(true));
					}
				}
			});
			
			// helper is created only before KitKat and stays null otherwise; every helper call is
			// behind a !hasKitKat() check.
			if(!UIUtils.hasKitKat()){
				helper = new EmoticonsViewHelper(this, adhocMessageLayout, typeTextMsg, this.getSupportFragmentManager(), this, switchKeyboardListener, softKeyboardChangeListener);
			}
			else{
				KinLog.i("SmartChat::AdHocMessageFrraagment", "Kitkat device adhoc 6");
			}
			
			attachedThumbnail = (ImageView) findViewById(R.id.attached_thumbnail);
			attachedThumbnail.setOnClickListener(this);
			attachedThumbnail.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					KinLog.d("SmartChat::AdHocMessageFrraagment", "attachedThumbnail onLongClick");
					attachedThumbnail.setBackgroundResource(R.drawable.attachment_imageview_highlighted);

					deleteImage();
					return false;
				}
			});

			typeTextMsgAttach = (EditTextBackEvent) findViewById(R.id.editTextAttach);
			typeTextMsgAttach.setTag(Boolean.valueOf(false));

			// Two-step delete of the attachment, used only when the attachment text is empty or
			// the caret is at 0. The first DEL highlights the thumbnail (0 -> 1), the second
			// removes it and resets to 0. Counter values other than 0 and 1 only log.
			View.OnKeyListener listener = new View.OnKeyListener() {
				//0 - first delete press ---> 1 - image highlighted ---> 2 - last second delete press    
				int deletePressed = 0;
				int cursorPosition = 0;
				public boolean onKey(View view, int keyCOde, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCOde == KeyEvent.KEYCODE_DEL) {
							KinLog.d("SmartChat::AdHocMessageFrraagment", "KEYCODE_DEL : deletePressed : "+deletePressed);
							cursorPosition = typeTextMsgAttach.getSelectionStart();
							KinLog.d("SmartChat::AdHocMessageFrraagment", "Cursor Position :: "+cursorPosition);

							if (typeTextMsgAttach != null && (typeTextMsgAttach.getText().toString().isEmpty() || cursorPosition == 0) ){
								if(deletePressed==0) {
									KinLog.i("SmartChat::AdHocMessageFrraagment", "Highlight image");
									deletePressed++;
									((ImageView)findViewById(R.id.attached_thumbnail)).setBackgroundResource(R.drawable.attachment_imageview_highlighted);
								}else if(deletePressed==1) {
									KinLog.i("SmartChat::AdHocMessageFrraagment", "Remove attachment");
									deletePressed=0;
									removeAttachment();
									if(typeTextMsg != null) {
										KinLog.i("SmartChat::AdHocMessageFrraagment", "Set selection at start");
										// After removal the caret goes to the start of the main
										// message field.
										typeTextMsg.setSelection(0);
									}
								}else {
									KinLog.i("SmartChat::AdHocMessageFrraagment", "KEYCODE_DEL : Do nothing");
								}
							}else{
								KinLog.i("SmartChat::AdHocMessageFrraagment", "KEYCODE_DEL : typeTextMsgAttach is not empty");
							}
						}											
					}
					// Returning false lets DEL still reach the EditText and delete text normally.
					return false;
				}

			};
			typeTextMsgAttach.setOnKeyListener(listener);
			typeTextMsgAttach.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				public void afterTextChanged(Editable s) {
					// Typing into the attachment text drops the delete highlight from the
					// thumbnail.
					if (s != null && !s.toString().isEmpty()) {
						((ImageView)findViewById(R.id.attached_thumbnail)).setBackgroundResource(R.drawable.attachment_imageview_normal);
					}
				}
			});

			typeTextMsgAttach.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsgAttach : onTouchListener() onTouch");

						isSoftKBVisible = true;
						updateViewFocus(typeTextMsgAttach, true);
						if(!UIUtils.hasKitKat() && !isEmojiVisible){
							findViewById(R.id.emoji_keyboard_buffer).setVisibility(View.GONE);
						} 
					}
					return false;
				}
			});
			typeTextMsgAttach.setOnEditTextImeBackListener(new EditTextImeBackListener() {
				
				public void onImeBack(EditText ctrl, String text) {
					KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsgAttach onImeBack");
					if(typeTextMsgAttach.getTag()!= null && (Boolean) typeTextMsgAttach.getTag()){
						KinLog.i("SmartChat::AdHocMessageFrraagment", "typeTextMsgAttach has been long pressed");
						typeTextMsgAttach.setTag(Boolean.valueOf(false));
						updateViewFocus(typeTextMsgAttach, true);
					}
					else{
					
						if(isSoftKBVisible || isEmojiVisible){
							isSoftKBVisible = false;
							ImageButton switchKeyboardButton = (ImageButton) findViewById(R.id.switch_keyboard_button);
							if(!UIUtils.hasKitKat()){
								if(isEmojiVisible){	
									helper.hideEmojiKeyboard();
									isEmojiVisible = false;
								}
								switchKeyboardButton.setVisibility(View.VISIBLE);
								switchKeyboardButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_keyboard_emoticon_imageview));
							}
							else{
								KinLog.i("SmartChat::AdHocMessageFrraagment", "It is Kit-Kat device. Do not show Emoticons icon");
								switchKeyboardButton.setVisibility(View.GONE);
							}
						}
					}
				}
			});
			
			typeTextMsgAttach.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener(){
				public void onTextSelectionChange(int selectionStart, int selectionEnd){
					KinLog.d("SmartChat::AdHocMessageFrraagment", "Enter onTextSelectionChange : typeTextMsgAttach selectionStart: "+selectionStart+" selectionEnd: "+ selectionEnd);						
					if(selectionStart!=selectionEnd){
						typeTextMsgAttach.setTag(Boolean.valueOf(true));
					}
				}
			});
			typeTextMsgAttach.setOnFocusChangeListener(mOnFocusChangeListener);
			
			final ImageButton switchKeyboardButton = (ImageButton) findViewById(R.id.switch_keyboard_button);
			switchKeyboardButton.setOnClickListener(switchKeyboardListener);
			if(!UIUtils.hasKitKat()){
				switchKeyboardButton.setVisibility(View.VISIBLE);

				// Pressed feedback for key presses on the switch button; returning false still
				// lets the click fire.
				switchKeyboardButton.setOnKeyListener(new View.OnKeyListener() { 
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if(event.getAction()==KeyEvent.ACTION_DOWN){
							switchKeyboardButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.conversation_list_background_pressed));
						}
						else if(event.getAction()==KeyEvent.ACTION_UP){
							switchKeyboardButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						}	
						return false;
					}
				});
			}
			else{
				KinLog.i("SmartChat::AdHocMessageFrraagment", " KitKat device 7");
				switchKeyboardButton.setVisibility(View.GONE);
			}
			// typeTextMsg is the active text field until something switches it.
			editText = typeTextMsg;
			// The screen starts with the soft keyboard taken as visible.
			isSoftKBVisible = true;
			hasAttachment = false;
			isMMSToastAlreadyShown = false;
			// Start with no attachment shown and the send button in line with the empty state.
			hideAttachmentView();
			updateSendButton();
			registerForEvents();

			if(i != null && i.getAction() != null){
				if (i.getAction().equals(Intent.ACTION_SEND)) {
					// With the engine stopped, the shared content waits for
					// NativeService.ACTION_STATE_EVENT. The receiver is registered before start()
					// so that event cannot be missed. mReceiverRegistered records that it needs
					// unregistering.
					if(!Engine.getInstance().isStarted()){
						KinLog.w("SmartChat::AdHocMessageFrraagment", "Engine not started, start the Engine");

						// Final copy so the anonymous receiver can capture the intent.
						final Intent sendIntent = i;
						mBroadCastRecv = new BroadcastReceiver() {

							@Override
							public void onReceive(Context context, Intent intent) {
								String action = intent.getAction();
								KinLog.i("SmartChat::AdHocMessageFrraagment", "onReceive()");
								if (NativeService.ACTION_STATE_EVENT.equals(action)) {
									KinLog.i("SmartChat::AdHocMessageFrraagment","ACTION_STATE_EVENT");
									// Checked again because the default SMS app may have changed
									// while waiting for the engine.
									if(UIUtils.isDefaultSmsApp())
										handleSendIntent(sendIntent);
								}
							}
						};

						IntentFilter intentFilter = new IntentFilter();
						intentFilter.addAction(NativeService.ACTION_STATE_EVENT);
						registerReceiver(mBroadCastRecv, intentFilter);
						mReceiverRegistered = true;						
						Engine.getInstance().start();
					}
					else {
						handleSendIntent(i);
					}
				}
				else if(i.getAction().equals("intent_custom_reject_message")){
					handleCustomRejectMessage(i);
				}
			}
		}
	}
	
}
