/*
 * Runs as a pass-through launched by a chat shortcut. It reads the contact, the thread and the
 * group flag from the launching intent's extras and starts either the group or the single
 * conversation screen. It forwards the name, number and thread id with type "shortcut", then
 * finishes itself.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;

/** 
 * This class checks the a shortcut is a group or single chat and accordingly open the Group Details/Conversation Details page
 */
public class HandleShortcut extends Activity {
	private static final String TAG = "SmartChat::HandleShortcut";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The intent must carry extras, since getExtras() returns null otherwise and the reads
		// below would throw. Missing int keys read as 0, and a missing is_group reads as false,
		// which picks the single-chat branch.
		Bundle mBundle = intent.getExtras();
		int contactID = mBundle.getInt("contact_id");
		int threadId = mBundle.getInt("thread_id");
		boolean isGroup = mBundle
				.getBoolean("is_group");
		KinLog.d(TAG,"contactID : "+contactID+" threadId : "+threadId+" isGroup : "+isGroup);
		if (isGroup) {
			// Only the single-chat branch forwards contact_id; the group screen gets name, number
			// and thread id.
			Intent mIntent = new Intent(NgnApplication.getContext(),GroupConversationDetailFragment.class);
			mIntent.setAction(Intent.ACTION_MAIN);
			mIntent.putExtra("contact_name",mBundle.getString("contact_name"));
			mIntent.putExtra("contact_number",mBundle.getString("contact_number"));
			mIntent.putExtra("thread_id",threadId);
			mIntent.putExtra("type", "shortcut");
			mIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);
			startActivity(mIntent);			
			// Finishing right after starting the target keeps this screen off the back stack.
			finish();
		} else {
			Intent mIntent = new Intent(NgnApplication.getContext(),
					ConversationDetailFragment.class);
			mIntent.setAction(Intent.ACTION_MAIN);
			mIntent.putExtra("contact_name",mBundle.getString("contact_name"));
			mIntent.putExtra("contact_number",mBundle.getString("contact_number"));
			mIntent.putExtra("contact_id", contactID);
			mIntent.putExtra("thread_id",threadId);
			mIntent.putExtra("type", "shortcut");
			mIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);
			startActivity(mIntent);
			finish();
		}
	}
}
