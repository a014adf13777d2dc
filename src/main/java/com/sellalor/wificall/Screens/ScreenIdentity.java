/*
 * Shows five account values from the engine configuration in edit fields and saves them when the
 * screen is paused. onCreate fills the fields first and then attaches watchers that set
 * mComputeConfiguration. onPause writes all five values only while that flag is set, then clears
 * it. The display name and the password go through the secure getters and putters with a pass
 * phrase; the other three go through the plain ones.
 */
package com.sellalor.wificall.Screens;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;

/**
 * Account screen of the engineering menu: display name, private and public identity, password
 * and realm. The display name and the password are kept encrypted, as the activation stores them.
 * Values are written back and committed in onPause, only if a field changed.
 */
public class ScreenIdentity extends Activity {
    private static final String TAG = "SmartChat:ScreenIdentity";

    /** Pass phrase of the encrypted identity values, kept by the activation. */
    private static final String PASS_PHRASE_KEY = "KINETO." + NgnConfigurationEntry.SHARED_PREF_NAME;

    /**
     * Fetched in the constructor, so the NgnEngine instance must exist when the activity is
     * created. Every read and write on this screen goes through this one service.
     */
    private final INgnConfigurationService mConfigurationService;
    /**
     * Set by any text change and cleared after saving in onPause, so pausing an untouched screen
     * writes nothing.
     */
    private boolean mComputeConfiguration = false;

    private EditText mEtDisplayName;
    private EditText mEtIMPI;
    private EditText mEtIMPU;
    private EditText mEtPassword;
    private EditText mEtRealm;

    public ScreenIdentity() {
        super();
        mConfigurationService = NgnEngine.getInstance().getConfigurationService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_identity);
        setTitle(R.string.str_account_title);

        mEtDisplayName = (EditText) findViewById(R.id.screen_identity_editText_displayname);
        mEtIMPI = (EditText) findViewById(R.id.screen_identity_editText_impi);
        mEtIMPU = (EditText) findViewById(R.id.screen_identity_editText_impu);
        mEtPassword = (EditText) findViewById(R.id.screen_identity_editText_password);
        mEtRealm = (EditText) findViewById(R.id.screen_identity_editText_realm);

        // The fields are filled before the listeners are attached (below), so these setText calls
        // do not mark the configuration as changed. Attaching the listeners first would make every
        // pause rewrite all values.
        mEtDisplayName.setText(mConfigurationService.getStringSecure(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME,
                NgnConfigurationEntry.DEFAULT_IDENTITY_DISPLAY_NAME));
        mEtIMPI.setText(mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI));
        mEtIMPU.setText(mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPU,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPU));
        mEtPassword.setText(mConfigurationService.getStringSecure(NgnConfigurationEntry.IDENTITY_PASSWORD,
                NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD));
        mEtRealm.setText(mConfigurationService.getString(NgnConfigurationEntry.NETWORK_REALM,
                NgnConfigurationEntry.DEFAULT_NETWORK_REALM));

        addConfigurationListener(mEtDisplayName);
        addConfigurationListener(mEtIMPI);
        addConfigurationListener(mEtIMPU);
        addConfigurationListener(mEtPassword);
        addConfigurationListener(mEtRealm);
    }

    @Override
    protected void onPause() {
        // Editing one field causes all five values to be written, not just the one that changed.
        if (mComputeConfiguration) {
            final String displayName = mEtDisplayName.getText().toString().trim();
            // Before any activation there is no pass phrase yet; the activation takes the
            // display name for it.
            String passPhrase = mConfigurationService.getStringSecureBackup(PASS_PHRASE_KEY, null);
            if (passPhrase == null) {
                passPhrase = displayName;
                mConfigurationService.putStringSecureBackup(PASS_PHRASE_KEY, passPhrase);
            }
            // The same pass phrase secures both the display name and the password. On first use it
            // is the trimmed display name just entered.
            mConfigurationService.putStringSecure(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, displayName, passPhrase);
            mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI,
                    mEtIMPI.getText().toString().trim());
            mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU,
                    mEtIMPU.getText().toString().trim());
            // The password is not trimmed, unlike the other fields, so leading and trailing spaces
            // are kept.
            mConfigurationService.putStringSecure(NgnConfigurationEntry.IDENTITY_PASSWORD,
                    mEtPassword.getText().toString(), passPhrase);
            mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM,
                    mEtRealm.getText().toString().trim());

            // A failed commit is only logged. The flag is still cleared below, so the next pause
            // does not retry unless a field is edited again.
            if (!mConfigurationService.commit()) {
                KinLog.e(TAG, "Failed to commit() configuration");
            }
            mComputeConfiguration = false;
        }
        super.onPause();
    }

    private void addConfigurationListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Any edit sets the flag, even one that types the original text back. Nothing here
            // ever clears it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mComputeConfiguration = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }
}
