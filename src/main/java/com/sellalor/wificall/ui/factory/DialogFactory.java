/*
 * Builds the app's dialogs. Most static methods inflate a layout, fill its title, message and
 * buttons from strings or resource IDs, attach the caller's listeners, and return an AlertDialog
 * built around that view without showing it. The caller must show the dialog, and must dismiss it
 * from its own listeners, because plain view click listeners on buttons inside a custom layout do
 * not close the dialog. One instance path splits the work in two: the constructor inflates a
 * shared two-button layout into fields, and getDialogWithTwoButtons later wires listeners to those
 * fields and builds the dialog. A few methods use the builder's built-in title, message and button
 * slots instead, and one returns a DialogFragment.
 */
package com.sellalor.wificall.ui.factory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.SelectDefaultCallingNumberDialogFragment;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.List;

public class DialogFactory {

	private static final String TAG = "SmartChat:DialogFactory";
	/**
	 * Both buttons are looked up in the constructor and get their listeners in
	 * getDialogWithTwoButtons, which also reuses the builder below.
	 */
	Button okButton;
	Button cancelButton;
	AlertDialog.Builder builder;
	public static final int LARGE_PROGRESS_DIALOG = 100, ALERT_DIALOG = 101, PROGRESS_DIALOG = 102;
	LayoutInflater dialogInflater;
	/**
	 * Holds the two-button layout inflated by the constructor, and getDialogWithTwoButtons sets it
	 * as the dialog content. It is public, so callers can also reach other views inside it.
	 */
	public View view;

	/**
	 * POS_BUTTON_TXT_ID and NEG_BUTTON_TXT_ID are passed to findViewById, so they must be view IDs
	 * inside common_alert_dialog_two_button, not string IDs. If either one is missing from the
	 * layout, the field stays null and getDialogWithTwoButtons throws a NullPointerException when
	 * it sets that button's listener.
	 */
	public DialogFactory(Context mContext, int POS_BUTTON_TXT_ID,int NEG_BUTTON_TXT_ID) {
		KinLog.d(TAG, "Enter DialogFactory");
		this.builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.common_alert_dialog_two_button, null);
		
		okButton = (Button) view.findViewById(POS_BUTTON_TXT_ID);
		cancelButton = (Button) view.findViewById(NEG_BUTTON_TXT_ID);
		KinLog.d(TAG, "Exit DialogFactory");

	}

	/**
	 * Returns a ProgressDialog with the standard please-wait text. It has no buttons and cannot be
	 * cancelled, so the code that shows it must also dismiss it.
	 */
	public static Dialog largeProgressDialog(Context mContext) {
		KinLog.d(TAG, "Enter largeProgressDialog");
		Dialog dialog = new ProgressDialog(mContext);
		((ProgressDialog) dialog).setMessage(mContext.getResources().getString(
				R.string.progress_dialog_please_wait));
		// Dims the screen behind the dialog, which keeps attention on the wait message.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// With cancelable false, neither the back key nor a touch outside closes the dialog, so
		// only dismiss() ends it.
		dialog.setCancelable(false);
		KinLog.d(TAG, "Exit largeProgressDialog");
		return dialog;
	}

	/**
	 * Despite its name, message_resource is a plain String and goes straight into the layout's
	 * message TextView.
	 */
	public static Dialog progressDialog(Context mContext, String message_resource) {

		KinLog.d(TAG, "Enter progressDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		View mProgressbarView = (LayoutInflater.from(mContext))
								.inflate(R.layout.activating_progress_dialog, null);
		
        TextView progressDialogMessage = (TextView) mProgressbarView.findViewById(R.id.progress_dialog_message);
        progressDialogMessage.setText(message_resource);
		
		builder.setView(mProgressbarView);
		AlertDialog alertDialog = builder.create();
		// Requests the window without a title bar. This works here because the window feature must
		// be requested before content is installed, and AlertDialog installs its content only when
		// it is first shown.
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setCancelable(false);
		
		KinLog.d(TAG, "Exit progressDialog");
		return alertDialog;
	}

	/**
	 * Shows a list, with an optional header and body, inside a custom title-bar layout. The item
	 * listener is called when a row is tapped, and the caller dismisses the dialog from there.
	 */
	public static Dialog dialogWithTitle(Context mContext,
			BaseAdapter baseAdapter,
			AdapterView.OnItemClickListener mOnItemClickListener, String message_header, String message_content) {
		KinLog.d(TAG, "Enter dialogWithTitle");
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contextMenuTitle = inflater.inflate(R.layout.alert_dialog_custom_titlebar, null);
        ListView alertDialogListView = (ListView) contextMenuTitle.findViewById(R.id.alert_dialog_list);
        TextView alertTitle = (TextView) contextMenuTitle.findViewById(R.id.alert_title);
		TextView alertMessage = (TextView) contextMenuTitle.findViewById(R.id.alert_message);
		
		// The header and body visibility, and the adapter, are applied only when an adapter is
		// given. With a null adapter, both text views keep the visibility set in the layout and
		// the list stays empty.
		if (baseAdapter != null) {
			// The four branches cover every null or non-null pairing of header and body. A
			// non-null text is shown and a null one is hidden. For example, header "Call" with a
			// null body shows only the title "Call".
			if (message_header != null && message_content == null) {
				alertTitle.setVisibility(View.VISIBLE);
				alertTitle.setText(message_header);
				alertMessage.setVisibility(View.GONE);
			} else if (message_header == null && message_content == null) {
				alertTitle.setVisibility(View.GONE);
				alertMessage.setVisibility(View.GONE);
			} else if (message_header != null && message_content != null) {
				alertTitle.setVisibility(View.VISIBLE);
				alertMessage.setVisibility(View.VISIBLE);
				alertTitle.setText(message_header);
				alertMessage.setText(message_content);
			} else if (message_header == null && message_content != null) {
				alertTitle.setVisibility(View.GONE);
				alertMessage.setVisibility(View.VISIBLE);
				alertMessage.setText(message_content);
			}
			
			alertDialogListView.setAdapter(baseAdapter);
			
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(contextMenuTitle);
		// The item listener is attached even when no adapter was set, which is harmless because an
		// empty list has no rows to tap.
		alertDialogListView.setOnItemClickListener(mOnItemClickListener);		
		Dialog dialog = builder.create();
		KinLog.d(TAG, "Exit dialogWithTitle");
		return dialog;
	}
	
	
	/**
	 * Picks a layout from which inputs are present. A nonzero icon with a header and body uses
	 * custom_alert_popup with the icon; icon 0 with a header and body uses two_button_layout; icon
	 * 0 with a header but no body uses social_match_dialog. Any other combination, such as a null
	 * header or a nonzero icon with a null body, sets no view, and the result is an empty
	 * AlertDialog. OK_BUTTON_TEXT and CANCEL_BUTTON_TEXT are string resource IDs passed to
	 * setText(int).
	 */
	public static Dialog dialogWithTwoButtons(Context mContext,
			String header, String message_content, OnClickListener approveListener,
			OnClickListener cancelListener,int sIcon,int OK_BUTTON_TEXT,int CANCEL_BUTTON_TEXT) {
		
		KinLog.d(TAG, "Enter dialogWithTwoButtons");
		AlertDialog.Builder customBuilder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(!(sIcon==0)&& !(header==null) && !(message_content==null))
		{
			View customDialogView = inflater.inflate(R.layout.custom_alert_popup, null);
			TextView title_message = (TextView) customDialogView.findViewById(R.id.title_message);
			TextView alertMessage = (TextView) customDialogView.findViewById(R.id.alert_message);
			ImageView icon = (ImageView)customDialogView.findViewById(R.id.icon_id);
			Button mYesButton = (Button) customDialogView.findViewById(R.id.approve_button);
			Button mNoButton = (Button) customDialogView.findViewById(R.id.cancel_button);
			
			mYesButton.setText(OK_BUTTON_TEXT);
			mNoButton.setText(CANCEL_BUTTON_TEXT);
			
			// The ImageView shows the drawable resource sIcon.
			icon.setImageResource(sIcon);
			
			title_message.setText(header);
			alertMessage.setText(message_content);

			// These are View listeners, so tapping a button runs the caller's code but leaves the
			// dialog open.
			mYesButton.setOnClickListener(approveListener);
			mNoButton.setOnClickListener(cancelListener);
			
			customBuilder.setView(customDialogView);
		}
		else if(sIcon==0 && !(header==null) && !(message_content==null))
		{
			View customDialogView = inflater.inflate(R.layout.two_button_layout, null);
			TextView title_message = (TextView) customDialogView.findViewById(R.id.title_message);
			TextView alertMessage = (TextView) customDialogView.findViewById(R.id.alert_message);
			Button mYesButton = (Button) customDialogView.findViewById(R.id.approve_button);
			Button mNoButton = (Button) customDialogView.findViewById(R.id.cancel_button);
			
			mYesButton.setText(OK_BUTTON_TEXT);
			mNoButton.setText(CANCEL_BUTTON_TEXT);

			title_message.setText(header);
			alertMessage.setText(message_content);

			mYesButton.setOnClickListener(approveListener);
			mNoButton.setOnClickListener(cancelListener);
			
			customBuilder.setView(customDialogView);
		}
		else if(sIcon==0 && !(header==null) && (message_content==null))
		{
			View customDialogView = inflater.inflate(R.layout.social_match_dialog, null);
			TextView title_message = (TextView) customDialogView.findViewById(R.id.title_message);
			Button mYesButton = (Button) customDialogView.findViewById(R.id.approve_button);
			Button mNoButton = (Button) customDialogView.findViewById(R.id.cancel_button);
			
			mYesButton.setText(OK_BUTTON_TEXT);
			mNoButton.setText(CANCEL_BUTTON_TEXT);

			title_message.setText(header);
			
			mYesButton.setOnClickListener(approveListener);
			mNoButton.setOnClickListener(cancelListener);
			
			customBuilder.setView(customDialogView);
		}
		
		// Builds the dialog with whatever view the matching branch set, or with no view if no
		// branch matched.
		final Dialog mAlertDialog = customBuilder.create();

		KinLog.d(TAG, "Exit dialogWithTwoButtons");
		return mAlertDialog;
	}
	
	/**
	 * Works like dialogWithTwoButtons, but shows message_content_bold in bold on its own line
	 * below the body. The branches are checked in order, so the first match wins. A nonzero icon
	 * with a null bold part matches no branch and gives an empty dialog.
	 */
	public static Dialog dialogWithTwoButtonsAndBoldMessage(Context mContext,
			String header, String message_content, String message_content_bold, OnClickListener approveListener,
			OnClickListener cancelListener,int sIcon,int OK_BUTTON_TEXT,int CANCEL_BUTTON_TEXT) {
		
		KinLog.d(TAG, "Enter dialogWithTwoButtonsAndBoldMessage");
		AlertDialog.Builder customBuilder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(!(sIcon==0)&& !(header==null) && !(message_content==null) && !(message_content_bold==null))
		{
			View customDialogView = inflater.inflate(R.layout.custom_alert_popup, null);
			TextView title_message = (TextView) customDialogView.findViewById(R.id.title_message);
			TextView alertMessage = (TextView) customDialogView.findViewById(R.id.alert_message);
			ImageView icon = (ImageView)customDialogView.findViewById(R.id.icon_id);
			Button mYesButton = (Button) customDialogView.findViewById(R.id.approve_button);
			Button mNoButton = (Button) customDialogView.findViewById(R.id.cancel_button);
			
			mYesButton.setText(OK_BUTTON_TEXT);
			mNoButton.setText(CANCEL_BUTTON_TEXT);
			
			icon.setImageResource(sIcon);
			
			title_message.setText(header);
			// Joins the parts as HTML with a line break, for example "Your number is" and "12345"
			// become "Your number is<br><b>12345</b>". Neither string is escaped, so any tag-like
			// text in them is rendered as markup by Html.fromHtml.
			String temp = message_content + "<br>" + "<b>" + message_content_bold + "</b>" ;
			KinLog.d(TAG, "Enter dialogWithTwoButtonsAndBoldMessage temp = " +  temp);
			alertMessage.setText(Html.fromHtml(temp));

			mYesButton.setOnClickListener(approveListener);
			mNoButton.setOnClickListener(cancelListener);
			
			customBuilder.setView(customDialogView);
		}
		else if(sIcon==0 && !(header==null) && !(message_content==null) && !(message_content_bold==null))
		{
			View customDialogView = inflater.inflate(R.layout.two_button_layout, null);
			TextView title_message = (TextView) customDialogView.findViewById(R.id.title_message);
			TextView alertMessage = (TextView) customDialogView.findViewById(R.id.alert_message);
			Button mYesButton = (Button) customDialogView.findViewById(R.id.approve_button);
			Button mNoButton = (Button) customDialogView.findViewById(R.id.cancel_button);
			
			mYesButton.setText(OK_BUTTON_TEXT);
			mNoButton.setText(CANCEL_BUTTON_TEXT);

			title_message.setText(header);
			String temp = message_content + "<br>" + "<b>" + message_content_bold + "</b>" ;
			KinLog.d(TAG, "Enter dialogWithTwoButtonsAndBoldMessage temp = " +  temp);
			alertMessage.setText(Html.fromHtml(temp));

			mYesButton.setOnClickListener(approveListener);
			mNoButton.setOnClickListener(cancelListener);
			
			customBuilder.setView(customDialogView);
		}
		else if(sIcon==0 && !(header==null) && (message_content==null))
		{
			View customDialogView = inflater.inflate(R.layout.social_match_dialog, null);
			TextView title_message = (TextView) customDialogView.findViewById(R.id.title_message);
			Button mYesButton = (Button) customDialogView.findViewById(R.id.approve_button);
			Button mNoButton = (Button) customDialogView.findViewById(R.id.cancel_button);
			
			mYesButton.setText(OK_BUTTON_TEXT);
			mNoButton.setText(CANCEL_BUTTON_TEXT);

			title_message.setText(header);

			mYesButton.setOnClickListener(approveListener);
			mNoButton.setOnClickListener(cancelListener);
			
			customBuilder.setView(customDialogView);
		}
		else if(sIcon==0 && !(header==null) && !(message_content==null) && (message_content_bold==null))
		{
			View customDialogView = inflater.inflate(R.layout.custom_alert_popup, null);
			TextView title_message = (TextView) customDialogView.findViewById(R.id.title_message);
			TextView alertMessage = (TextView) customDialogView.findViewById(R.id.alert_message);
			ImageView icon = (ImageView)customDialogView.findViewById(R.id.icon_id);
			Button mYesButton = (Button) customDialogView.findViewById(R.id.approve_button);
			Button mNoButton = (Button) customDialogView.findViewById(R.id.cancel_button);
			
			mYesButton.setText(OK_BUTTON_TEXT);
			mNoButton.setText(CANCEL_BUTTON_TEXT);
			icon.setVisibility(View.GONE);
			
			title_message.setText(header);
			alertMessage.setGravity(Gravity.LEFT);
			alertMessage.setText(message_content);

			mYesButton.setOnClickListener(approveListener);
			mNoButton.setOnClickListener(cancelListener);
			
			customBuilder.setView(customDialogView);
		}
		
		final Dialog mAlertDialog = customBuilder.create();

		KinLog.d(TAG, "Exit dialogWithTwoButtonsAndBoldMessage");
		return mAlertDialog;
	}

	/**
	 * A title resource of 0 hides the whole title row, icon included. Otherwise the icon depends
	 * on sIcon: 0 keeps the layout's default visibility, -1 hides it, and any other value is shown
	 * as the image.
	 */
	public static Dialog getDialogWithPositiveButton(Context mContext,
			int MESSAGE_TEXT_STRING, OnClickListener mOnClickListener,
			int TITTLE_STRING, int sIcon, int BUTTON_STRING) {
		KinLog.d(TAG, "Enter getDialogWithPositiveButton");

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_alert_popup_single_button,null);
		TextView alert_title = (TextView) layout.findViewById(R.id.alert_title);
		TextView alert_message = (TextView) layout.findViewById(R.id.alert_message);
		ImageView icon = (ImageView)layout.findViewById(R.id.alert_icon);
		Button okButton = (Button) layout.findViewById(R.id.ok_button);
		okButton.setText(BUTTON_STRING);
		LinearLayout titleLayout = (LinearLayout) layout.findViewById(R.id.alert_title_layout);
		
		if(TITTLE_STRING == 0){
			titleLayout.setVisibility(View.GONE);
		}else {
			// When sIcon is -1 it first passes this nonzero check and is passed to
			// setImageResource, and the next check then hides the icon.
			if(!(sIcon==0)){
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(sIcon);
			}
            if(sIcon == -1){
                KinLog.d(TAG, "sicon is -1");
                icon.setVisibility(View.GONE);
            }
			alert_title.setText(TITTLE_STRING);
		}
		
		// The message here is a string resource ID, while the overload below takes a ready-made
		// String.
		alert_message.setText(MESSAGE_TEXT_STRING);
		okButton.setOnClickListener(mOnClickListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setView(layout);
		AlertDialog alertDialog = builder.create();
		KinLog.d(TAG, "Exit getDialogWithPositiveButton");
		return alertDialog;
	}
	
	
	/**
	 * Same rules for title and icon as the int overload above, but the message is a String and the
	 * OK button is stretched to the full width.
	 */
	public static Dialog getDialogWithPositiveButton(Context mContext,
			String MESSAGE_TEXT_STRING, OnClickListener mOnClickListener,
			int TITTLE_STRING, int sIcon, int BUTTON_STRING) {
		KinLog.d(TAG, "Enter getDialogWithPositiveButton");

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_alert_popup_single_button,null);
		TextView alert_title = (TextView) layout.findViewById(R.id.alert_title);
		TextView alert_message = (TextView) layout.findViewById(R.id.alert_message);
		ImageView icon = (ImageView)layout.findViewById(R.id.alert_icon);
		Button okButton = (Button) layout.findViewById(R.id.ok_button);
		
		// Replaces the button's layout params from XML, so any margins, gravity or weight set
		// there for the button are dropped. Width fills the parent and height wraps the text.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		okButton.setLayoutParams(params);
		
		okButton.setText(BUTTON_STRING);
		LinearLayout titleLayout = (LinearLayout) layout.findViewById(R.id.alert_title_layout);
		
		if(TITTLE_STRING == 0){
			titleLayout.setVisibility(View.GONE);
		}else {
			if(!(sIcon==0)){
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(sIcon);
			}
			if(sIcon==-1){
				icon.setVisibility(View.GONE);
			}
			alert_title.setText(TITTLE_STRING);
		}
		
		alert_message.setText(MESSAGE_TEXT_STRING);
		okButton.setOnClickListener(mOnClickListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setView(layout);
		AlertDialog alertDialog = builder.create();
		KinLog.d(TAG, "Exit getDialogWithPositiveButton");
		return alertDialog;
	}

	/**
	 * Wires the listeners to the buttons found in the constructor and builds the dialog from the
	 * stored builder and view. mContext is not read. A view can have only one parent, so each
	 * factory instance should back one dialog at a time.
	 */
	public Dialog getDialogWithTwoButtons(Context mContext,OnClickListener positiveListener, OnClickListener negativeListener) {
		KinLog.d(TAG, "Enter getDialogWithTwoButtons");
		okButton.setOnClickListener(positiveListener);
		cancelButton.setOnClickListener(negativeListener);
		builder.setView(view);
		AlertDialog alertDialog = builder.create();
		KinLog.d(TAG, "Exit getDialogWithTwoButtons");
		return alertDialog;
	}

	/**
	 * Uses the builder's own title, message and positive button. The DialogInterface listener runs
	 * on a tap, and the built-in button closes the dialog afterwards.
	 */
	public static Dialog dialogWithIconAndButton(Context mContext, int iconId, int headerId, int messageId, DialogInterface.OnClickListener onPositiveClickListener, int BUTTON_STRING) {
		KinLog.d(TAG, "Enter dialogWithIconAndButton");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Icon 0 gives a cancelable dialog with no icon. Any other ID adds the icon and makes the
		// dialog non-cancelable, so only the button closes it.
		if(iconId == 0)
			builder.setCancelable(true).setTitle(headerId).setMessage(messageId).setPositiveButton(BUTTON_STRING, onPositiveClickListener);
		else
			builder.setIcon(iconId).setTitle(headerId).setMessage(messageId).setCancelable(false).setPositiveButton(BUTTON_STRING,onPositiveClickListener);
		AlertDialog mAlertDialog = builder.create();
		KinLog.d(TAG, "Exit dialogWithIconAndButton");
		return mAlertDialog;
	}

	/**
	 * Builds a yes/no dialog from the builder's built-in slots. NO_BUTTON_TEXT labels the negative
	 * button and YES_BUTTON_TEXT the positive one. Either built-in button closes the dialog after
	 * its listener runs.
	 */
	public static Dialog dialogWithTwoButtonsWithoutLayout(Context mContext, int headerId, int messageId,
			DialogInterface.OnClickListener onNegativeClickListener, DialogInterface.OnClickListener onPositiveClickListener,
			int NO_BUTTON_TEXT, int YES_BUTTON_TEXT) {
		KinLog.d(TAG, "Enter dialogWithTwoButtonsWithoutLayout");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// A header ID above zero adds a title, and 0 or a negative value leaves it out. Both forms
		// are cancelable.
		if(headerId > 0)
			builder.setCancelable(true).setTitle(headerId).setMessage(messageId).setNegativeButton(NO_BUTTON_TEXT, onNegativeClickListener).setPositiveButton(YES_BUTTON_TEXT, onPositiveClickListener);
		else
			builder.setCancelable(true).setMessage(messageId).setNegativeButton(NO_BUTTON_TEXT, onNegativeClickListener).setPositiveButton(YES_BUTTON_TEXT, onPositiveClickListener);
		AlertDialog mAlertDialog = builder.create();
		KinLog.d(TAG, "Exit dialogWithTwoButtonsWithoutLayout");
		return mAlertDialog;
	}

	/**
	 * Shows a list under a contact name. A null displayName hides the name row, and the list gets
	 * the listener and adapter in both cases.
	 */
	public static Dialog dialogWithTitleAndList(Context mContext, BaseAdapter baseAdapter, AdapterView.OnItemClickListener onItemClickListener, String displayName){

		KinLog.d(TAG, "Enter dialogWithTitleAndList");
		View view = LayoutInflater.from(mContext).inflate(R.layout.adhoc_message_multiple_number_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		TextView titleName = (TextView) view.findViewById(R.id.contact_name);
		ListView listitems = (ListView) view.findViewById(R.id.number_list);
		if (displayName != null) {
			titleName.setText(displayName);
			listitems.setOnItemClickListener(onItemClickListener);
			listitems.setAdapter(baseAdapter);
		} else {
			titleName.setVisibility(View.GONE);
			listitems.setOnItemClickListener(onItemClickListener);
			listitems.setAdapter(baseAdapter);
		}
		builder.setView(view);
		AlertDialog dialog = builder.create();
		KinLog.d(TAG, "Exit dialogWithTitleAndList");
		return dialog;

	}

	public static Dialog dialogWithCancelButton(Context mContext, OnClickListener clickListener, int TITTLE_STRING, String message_content, int CANCEL_BUTTON_TEXT) {
		KinLog.d(TAG, "Enter dialogWithCancelButton");
		// Uses the Holo light theme. The layout is inflated through the builder's themed context,
		// so its views take that theme instead of the caller's.
		AlertDialog.Builder customBuilder =  new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT);
		View customDialogView = LayoutInflater.from(customBuilder.getContext()).inflate(R.layout.add_group_error_alert_popup, null, false);
		TextView mAlertDialogTitle = (TextView) customDialogView.findViewById(R.id.alert_dialog_title);
		TextView mAlertDialogMessage = (TextView) customDialogView.findViewById(R.id.alert_dialog_message);
		
		mAlertDialogTitle.setText(TITTLE_STRING);
		mAlertDialogMessage.setText(message_content);
		// The dialog is created before the cancel button is set up. This still works because the
		// button belongs to the same view object the dialog now holds.
		AlertDialog mAlertDialog = customBuilder.setView(customDialogView).create();
		Button cancelBtn = (Button) customDialogView.findViewById(R.id.cancel_button);
		cancelBtn.setText(CANCEL_BUTTON_TEXT);
		// A View listener, so the caller must dismiss the dialog inside it.
		cancelBtn.setOnClickListener(clickListener);
		KinLog.d(TAG, "Exit dialogWithCancelButton");
		return mAlertDialog;

	}

	/**
	 * Passes every argument straight to the SelectDefaultCallingNumberDialogFragment constructor
	 * and returns the fragment unshown. The caller shows it through a FragmentManager.
	 */
	public static DialogFragment getDefaultCallingNumber (Context context, int contactId, List<NgnPhoneNumber> contactNumberInfoList, String displayName) {
		KinLog.d(TAG, "Enter selectDefaultCallingNumber");
		DialogFragment dialogFragment = new SelectDefaultCallingNumberDialogFragment(context, contactId, contactNumberInfoList, displayName);
		KinLog.d(TAG, "Exit selectDefaultCallingNumber");
		return dialogFragment;
	}
	
	/**
	 * Sets only the title, message and continue button of
	 * service_activation_operator_trail_layout. All other views in that layout keep their inflated
	 * state, and the caller reads or changes them itself.
	 */
	public static AlertDialog getDialogWithPositiveButtonandEditbox(Context mContext, int TITTLE_STRING, OnClickListener mOnClickListener, int MESSAGE_TEXT_STRING, int BUTTON_STRING) {
		KinLog.d(TAG, "Enter getDialogWithPositiveButtonandEditbox");
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.service_activation_operator_trail_layout, null);
		TextView alert_title = (TextView) layout.findViewById(R.id.ser_act_optCode_title_message);
		alert_title.setText(TITTLE_STRING);
		TextView alert_message = (TextView) layout.findViewById(R.id.ser_act_optCode_alert_message);
		alert_message.setText(MESSAGE_TEXT_STRING);
		Button okButton = (Button) layout.findViewById(R.id.continue_button);
		okButton.setText(BUTTON_STRING);
		okButton.setOnClickListener(mOnClickListener);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setView(layout);
		AlertDialog alertDialog = builder.create();
		KinLog.d(TAG, "Exit getDialogWithPositiveButtonandEditbox");
		return alertDialog;
	}
	
	/**
	 * Fills info_message with the given text and labels default_send and default_cancel from
	 * string resource IDs. Each button gets its own View listener, so neither one closes the
	 * dialog on its own.
	 */
	public static AlertDialog getDialogWithTwoButtonsTextViewandEditbox(Context mContext, String MESSAGE_TEXT_STRING, int  POS_BUTTON_TXT_STRING, int NEG_BUTTON_TXT_STRING, OnClickListener mOnPositiveButtonListener, OnClickListener mOnNegativeButtonListener) {
		KinLog.d(TAG, "Enter getDialogWithTwoButtonsTextViewandEditbox");
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.common_alert_dialog_textview_editbox_two_button, null);
		TextView info_msg = (TextView) layout.findViewById(R.id.info_message);
		Button okButton = (Button) layout.findViewById(R.id.default_send);
		okButton.setText(POS_BUTTON_TXT_STRING);
		okButton.setOnClickListener(mOnPositiveButtonListener);
		Button cancelButton = (Button) layout.findViewById(R.id.default_cancel);
		cancelButton.setText(NEG_BUTTON_TXT_STRING);
		cancelButton.setOnClickListener(mOnNegativeButtonListener);
		info_msg.setText(MESSAGE_TEXT_STRING);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setView(layout);
		AlertDialog alertDialog = builder.create();
		KinLog.d(TAG, "Exit getDialogWithTwoButtonsTextViewandEditbox");
		return alertDialog;
	}
	
}
