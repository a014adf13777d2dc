/*
 * Shows a one-button alert asking the user to approve recovery, and approving runs the full data
 * wipe, which ends the process.
 */
package com.sellalor.wificall.recovery.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;

/*
 * Activity implementation for recovery.
 */
public class RecoveryOptionUI extends Activity
{
	protected static final String TAG = "SmartChat:RecoveryOptionUI";
	/**
	 * isRecoveryPending is cleared on approval, and isRecoveryUIBackPress is set by the back key
	 * and cleared on resume and on approval.
	 */
	public static boolean isRecoveryPending = false;
	public static boolean isRecoveryUIBackPress = false;
	
	TextView alertTitle;
	TextView alertText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KinLog.i(TAG, "onCreate()");
		
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_alert_popup_single_button);
		
		alertTitle = (TextView) findViewById(R.id.alert_title);
		alertTitle.setText(R.string.recovery_dialog_title);
		
		alertText = (TextView) findViewById(R.id.alert_message);
		alertText.setText(R.string.recovery_dialog_alert);
		
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				KinLog.i(TAG, "click approve");
				isRecoveryPending = false;
				isRecoveryUIBackPress = false;
				// finish is requested before doAllRecovery because that call ends with System.exit
				// and does not return.
				RecoveryOptionUI.this.finish();
				RecoveryUtilities.doAllRecovery();
				
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		KinLog.i(TAG, "click back");
		isRecoveryUIBackPress = true;
	}
	
	/**
	 * Stops the app's services before launching the prompt. Launching from the application
	 * context, which is not an Activity, needs FLAG_ACTIVITY_NEW_TASK. Returns true in every case.
	 */
	public static boolean askUser()
	{
		boolean retVal = true;
		
	    Intent recoveryIntent = new Intent(RecoveryUtilities.getContext(), RecoveryOptionUI.class);
	    recoveryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RecoveryUtilities.stopOurServices();
		RecoveryUtilities.getContext().startActivity(recoveryIntent);
	    
	    return retVal;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isRecoveryUIBackPress = false;
		KinLog.i(TAG, "onResume()");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		KinLog.i(TAG, "onDestroy()");
	}
}
