/*
 * Shows either the terms-and-conditions page or the privacy-policy page, picked by a boolean extra
 * on the launching intent. It sets the matching title and subtitle strings and loads that page's
 * URL into the WebView; the Done button closes the screen.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;

public class TermsAndConditionsActivity extends Activity {

	private static final String TAG = "SmartChat:TermsAndConditionsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KinLog.i(TAG, "onCreate()");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.terms_and_conditions_layout);
		
		Intent intent = getIntent();
		TextView conditionsTitleView = (TextView) findViewById(R.id.t_and_c_title_text_view);
		TextView conditionsSubTitleView = (TextView) findViewById(R.id.t_and_c_sub_title);
		WebView conditionsTextView = (WebView) findViewById(R.id.t_and_c_text_view);
		
		// The terms extra is checked first, so it wins if both extras are true; if neither is
		// true, the views keep their layout defaults and the WebView loads nothing.
		if (intent.getBooleanExtra("display_t_and_c", false)) {
			conditionsTitleView.setText(R.string.t_and_c_title);
			conditionsSubTitleView.setText(getString(R.string.t_and_c_sub_title));
			conditionsTextView.loadUrl("http://www.carrier.example/wifi_calling_usluga/");
		} else if (intent.getBooleanExtra("display_privacy_policy", false)) {
			conditionsTitleView.setText(R.string.p_and_p_title);
			conditionsSubTitleView.setText(getString(R.string.p_and_p_sub_title));
			conditionsTextView.loadUrl("http://www.carrier.example/wifi_calling_aplikacja/");
		}
		
		Button doneButton = (Button) findViewById(R.id.btn_done);
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only finishing is needed; there is no result to return to the caller.
				TermsAndConditionsActivity.this.finish();
			}
		});
	}
}
