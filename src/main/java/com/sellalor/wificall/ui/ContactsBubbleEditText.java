/*
 * Bubble-style recipient field that turns typed text into AdHocContact tokens and draws each token
 * as a contact bubble. defaultObject looks text up by name if it contains any letter and by number
 * otherwise. An unmatched number of valid form becomes a contact that uses the number as its name.
 * getViewForObject shows the contact's name, or its number when no name is set. onKeyPreIme
 * reports a released back key, with the current text, to the listener set through
 * setOnEditTextImeBackListener.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.adhoc.custom.views.BubbleEditText;
import com.sellalor.wificall.ui.adhoc.data.AdHocContact;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.model.NgnConversations;

public class ContactsBubbleEditText extends BubbleEditText{
	
	private static final String TAG = "SmartChat:ContactsBubbleEditText";
	
	/**
	 * Inclusive length bounds for raw text accepted as an unmatched phone number.
	 */
	private static final int MAX_PHONE_NUMBER_LENGTH = 19;
	private static final int MIN_PHONE_NUMBER_LENGTH = 1;
	
	public ContactsBubbleEditText(Context context) {
		super(context);
	}

	public ContactsBubbleEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactsBubbleEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View getViewForObject(Object object) {
		KinLog.i(TAG, "getViewForObject");
		// The cast expects every token to be an AdHocContact, as defaultObject produces.
		AdHocContact contact = (AdHocContact)object;
		
		LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against the parent so it gets layout params, but not attached to it.
		LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
		
		if (contact != null) {
			String contactName = contact.getContactName();
			String contactNumber = contact.getContactNumber();
			KinLog.i(TAG, "contactName : " + contactName + " contactNumber : " + contactNumber);
			
			// The name takes priority over the number; if both are empty, the bubble keeps the
			// layout's own text.
			if (contactName != null && !contactName.isEmpty()) {
				((TextView) view.findViewById(R.id.name)).setText(contact.getContactName());
			} else if (contactNumber != null && !contactNumber.isEmpty()) {
				((TextView) view.findViewById(R.id.name)).setText(contact.getContactNumber());
			}
		}
		
		return view;
	}

	@Override
	protected Object defaultObject(String completionText) {
		KinLog.i(TAG, "defaultObject : completionText : " + completionText +
				" completionText length: " + completionText.length());
		NgnConversations ngnConversations = null;
		AdHocContact contact = null;
		int contactId = -1;
		String contactName = null;
		String contactNumber = null;
		
		// Empty text yields null, meaning no token.
		if (completionText.isEmpty()) {
			return contact;
		}
		
		boolean hasAlphabet = false;
		
    	// A single letter anywhere sends the text to a name lookup, so "5a1" is searched as a
    	// name.
    	for (int i = 0; i < completionText.length(); i++) {
    		char c = completionText.charAt(i);
    		KinLog.i(TAG, "char at " + i + ": " + c);
    		if (Character.isLetter(c)) {
    			hasAlphabet = true;
    			break;
    		}
    	}
    	
    	if (hasAlphabet) {
    		KinLog.i(TAG, "SearchNumberFormattingTextWatcher : searchForName : str>" + completionText);
    		ngnConversations = Utils.getContactForName(completionText);
    	} else {
    		KinLog.i(TAG, "SearchNumberFormattingTextWatcher : searchForNumber : str>" + completionText);
    		ngnConversations = Utils.getContactForNumber(completionText);
    	}
    	
    	// A match uses the stored display name and number rather than the typed text.
    	if (ngnConversations != null) {
			contactId = ngnConversations.contactId;
			contactName = ngnConversations.displayName;
			contactNumber = ngnConversations.number;
			KinLog.i(TAG, "contactName : " + contactName + " contactNumber : " + completionText +
					" contactId : " + contactId);
			
			contact = new AdHocContact(contactName, contactNumber, contactId);
    	} else if (Utils.isValidNumber(completionText) && !hasAlphabet && 
    			(completionText.length() >= MIN_PHONE_NUMBER_LENGTH && completionText.length() <= MAX_PHONE_NUMBER_LENGTH)) {
    		// Reached for unmatched, letter-free text that passes Utils.isValidNumber and is 1 to
    		// 19 characters long; contactId stays -1.
    		contactName = completionText;
    		contactNumber = completionText;
    		KinLog.i(TAG, "contactName : " + contactName + " contactNumber : " + contactNumber +
    				" contactId : " + contactId);
    		
    		contact = new AdHocContact(contactName, contactNumber, contactId);
    	} else {
    		// Anything else, such as an unmatched name or a 20-character number, produces no
    		// token.
    		KinLog.i(TAG, "contact not found so returning null");
    	}
		
		return contact;
	}
	
	protected void setOnEditTextImeBackListener(EditTextImeBackListener listener) { 
		mOnImeBack = listener; 
	} 
	
	@Override
	/*
	 * Notifies the listener when the back key is released while the IME is shown
	 */
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    
		// Only the release of the back key is reported, so one press notifies once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (mOnImeBack != null) {
				mOnImeBack.onImeBack(this, getText().toString());
			}
		}

		// The event is passed on after the listener is notified, so its normal handling still
		// runs.
		return super.dispatchKeyEvent(event);
	}

	private EditTextImeBackListener mOnImeBack;
}
