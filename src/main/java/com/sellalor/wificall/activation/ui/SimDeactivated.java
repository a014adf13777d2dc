/*
 * Alert screen shown when the SIM's service has been deactivated. On first creation it deactivates
 * the service for the current IMSI, then shows an alert. Tapping OK hands this activity to
 * ConversationLists.done and finishes it, and onDestroy dismisses any alert still showing.
 */
package com.sellalor.wificall.activation.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.ConversationLists;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;

/**
 * Activity for showing alert for SIM Deactivated
 *
 */
public class SimDeactivated extends Activity {
	private static final String TAG = "SmartChat:SimDeactivated";
	private AlertDialog mAlert;
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KinLog.i(TAG,"Enter onCreate");
	
		// Recreation with saved state skips this, so deactivation runs once per fresh launch while
		// the alert is shown again.
		if (savedInstanceState == null) {
			ServiceActivationUtil.deactivateServiceForImsi(this);
		}
		
		displayAlertForSimDeactivated();
	}

	@Override
	protected void onDestroy() {
		// The alert is dismissed before the activity goes so its window is not left attached to a
		// destroyed activity.
		if (mAlert != null && mAlert.isShowing()) {
			mAlert.dismiss();
		}
		mAlert = null;
		super.onDestroy();
	}
	
	/**
	 * Method to display alert for SIM Deactivated
	 */
	private void displayAlertForSimDeactivated() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				KinLog.i(TAG, "Kineto: displayAlertForSimDeactivated on OK");

				// ConversationLists.done receives this activity before finish() closes it.
				ConversationLists.done(SimDeactivated.this);
				
				SimDeactivated.this.finish();
			}
		};
		
		mAlert = (AlertDialog) DialogFactory.dialogWithIconAndButton(this,
				android.R.drawable.ic_dialog_alert,
				R.string.alert_title_service_deactivated,
				R.string.alert_message_service_deactivated, 
				listener, 
				android.R.string.ok);
		mAlert.show();
	}

}
