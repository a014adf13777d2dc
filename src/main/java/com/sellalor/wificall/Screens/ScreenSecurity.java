/*
 * An Android activity that loads the security settings from the engine's configuration service
 * into text fields, spinners and a check box, and writes them back when the screen pauses. The
 * settings cover IMS AKA values, certificate paths, the gateway name, DSCP marks, SRTP mode, EAP,
 * IKE and ESP algorithms, and the security headers flag. Spinners map a stored string to a
 * position by searching the static item arrays, and on save they turn the selected position back
 * into the same array's text. A single flag is shared between the change listeners and onPause, so
 * a save happens only after a watched widget has changed. After a successful commit, the chosen
 * SRTP mode is also pushed into the media session defaults.
 */
package com.sellalor.wificall.Screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnStringUtils;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.tmedia_srtp_mode_t;

/**
 * The views are looked up in onCreate and read again in onPause, so onCreate must have run before
 * any pause that saves.
 */
public class ScreenSecurity extends Activity {

    /**
     * Log tag passed to KinLog for every debug, info and error line written here.
     */
    private final static String TAG = "SmartChat::ScreenSecurity";

    /**
     * Array order sets spinner positions in both directions. onCreate maps a stored mode to its
     * index, and onPause indexes this array by the selected position. Reordering entries therefore
     * changes which mode a saved position means. Entry 0 ("None") is what getSpinnerIndex falls
     * back to.
     */
    private static final ScreenSecuritySRtpMode[] sSpinnerSRtpModeItems = new ScreenSecuritySRtpMode[]{
            new ScreenSecuritySRtpMode(tmedia_srtp_mode_t.tmedia_srtp_mode_none, "None"),
            new ScreenSecuritySRtpMode(tmedia_srtp_mode_t.tmedia_srtp_mode_optional, "Optional"),
            new ScreenSecuritySRtpMode(tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory, "Mandatory")
    };

    /**
     * The stored value is the item text itself. A stored string that matches no entry opens the
     * spinner at entry 0.
     */
    private static final String[] sSpinnerEAPMethodItems = new String[]{"EAP-MD5", "EAP-MSCHAPv2"};

    /**
     * Both entries hold the same text, so getSpinnerIndexValue always returns 0 for this array,
     * whatever is stored.
     */
    private static final String[] sSpinnerEAPPwdItems = new String[]{"*****", "*****"};

    /**
     * Each IKE and ESP array below is both the adapter's data and the lookup table for load and
     * save, so its order and spelling decide what is stored.
     */
    private static final String[] sSpinnerIKEEncryptionAlgorithmItems = new String[]{"3DES-CBC", "AES-CBC-128"};

    private static final String[] sSpinnerIKEIntegrityAlgorithm = new String[]{"HMAC-SHA1-96", "AES-XCBC-MAC-96"};

    private static final String[] sSpinnerIKEPseudoRandomFunction = new String[]{"HMAC-SHA1", "AES-XCBC-PRF-128"};

    /**
     * Groups are stored as the int they name, for example 14, as the activation stores them and
     * the SIP service reads them.
     */
    private static final String[] sSpinnerIKEDiffiHellmanGroup = new String[]{"2", "14"};

    /**
     * Three choices, so stored values map to positions 0 to 2. For example, "AES-CTR" opens at 2.
     */
    private static final String[] sSpinnerESPEncryptionAlgorithm = new String[]{"3DES-CBC", "AES-CBC-128", "AES-CTR"};

    private static final String[] sSpinnerESPIntegrityAlgorithm = new String[]{"HMAC-SHA1-96", "AES-XCBC-MAC-96", "HMAC-MD5-96"};

    @SuppressWarnings("Unused")
    private static final String[] sSpinnerUseSecurityHeaders = new String[]{"true", "false"};

    /**
     * AMF and OpId text is stored verbatim as strings, with no format check.
     */
    private EditText mEtAMF, mEtOpId;
    /**
     * The DSCP fields hold free text. onPause parses it with parseDscp and range-checks it before
     * storing.
     */
    private EditText mSIPSignallingDSCP;
    private EditText mRTMediaDSCP;
    private Spinner mSpSRtpMode;
    /**
     * The certificate paths and gateway FQDN are stored exactly as typed.
     */
    private EditText mSBCCert, mSGeWCert, mSeGWFQDN;
    private Spinner mESPEncryptionAlgorithm;
    private Spinner mESPIntegrityAlgorithm;
    private Spinner mEAPMethod;
    private Spinner mEAPPwd;
    private Spinner mIKEEncryptionAlgorithm;
    private Spinner mIKEIntegrityAlgorithm;
    private Spinner mIKEPseudoRandomFunction;
    private Spinner mIKEDiffiHellmanGroup;
    private Spinner mESPKeyLifetime;
    private Spinner mDPDIdleTimer;
    /**
     * Mirrors the stored boolean and is written back with isChecked.
     */
    private CheckBox mUseSecurityHeaders;

    /**
     * Set by every change listener, then read and cleared by onPause. It starts false, so a pause
     * with no watched change writes nothing.
     */
    private boolean mComputeConfiguration = false;

    /**
     * The field initializer runs when the activity object is constructed, before onCreate, so all
     * loads and saves in this instance use this one service reference.
     */
    private final INgnConfigurationService mConfigurationService = NgnEngine.getInstance()
            .getConfigurationService();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every id looked up below must exist in this layout. Otherwise findViewById yields null
        // and the first call on that view fails.
        setContentView(R.layout.screen_security);

        setTitle(R.string.str_security_title);

        // spinners

        this.mSpSRtpMode = (Spinner) this
                .findViewById(R.id.screen_security_spinner_srtp_modes);

        // edit texts

        this.mEtAMF = (EditText) this
                .findViewById(R.id.screen_security_editText_amf);

        this.mEtOpId = (EditText) this
                .findViewById(R.id.screen_security_editText_opid);

        this.mSBCCert = (EditText) this
                .findViewById(R.id.screen_security_editText_sbccert);

        this.mSGeWCert = (EditText) this
                .findViewById(R.id.screen_security_editText_sgewcert);
        this.mSeGWFQDN = (EditText) this
                .findViewById(R.id.screen_security_editText_segwfqdn);

        this.mSIPSignallingDSCP = (EditText) this
                .findViewById(R.id.screen_security_editText_SIPSignallingDSCP);

        this.mRTMediaDSCP = (EditText) this
                .findViewById(R.id.screen_security_editText_RTMediaDSCP);

        // From here, each spinner gets an adapter over its static array, then a selection derived
        // from the stored value.
        this.mEAPMethod = (Spinner) this
                .findViewById(R.id.screen_security_spinner_EAPMethod);

        this.mEAPPwd = (Spinner) this
                .findViewById(R.id.screen_security_spinner_EAPPassword);

        this.mIKEEncryptionAlgorithm = (Spinner) this
                .findViewById(R.id.screen_security_spinner_IKEEncryptionAlgorithm);

        this.mIKEIntegrityAlgorithm = (Spinner) this
                .findViewById(R.id.screen_security_spinner_IKEIntegrityAlgorithm);

        this.mIKEPseudoRandomFunction = (Spinner) this
                .findViewById(R.id.screen_security_spinner_IKEPseudoRandomFunction);

        this.mIKEDiffiHellmanGroup = (Spinner) this
                .findViewById(R.id.screen_security_spinner_IKEDiffiHellmanGroup);

        this.mESPEncryptionAlgorithm = (Spinner) this
                .findViewById(R.id.screen_security_spinner_ESPEncryptionAlgorithm);

        this.mESPIntegrityAlgorithm = (Spinner) this
                .findViewById(R.id.screen_security_spinner_ESPIntegrityAlgorithm);

        this.mUseSecurityHeaders = (CheckBox) this
                .findViewById(R.id.screen_security_checkBox_UseSecurityHeaders);

        // set values

        this.mEtAMF.setText(this.mConfigurationService.getString(
                "SECURITY_IMSAKA_AMF.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "0x0000"));

        // Each text field takes the stored string, or the literal default when the key has no
        // value.
        this.mEtOpId
                .setText(this.mConfigurationService.getString(
                        "SECURITY_IMSAKA_OPID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        "0x00000000000000000000000000000000"));

        this.mSBCCert.setText(this.mConfigurationService.getString(
                "SBCCert_PATHcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "No Certificate"));

        this.mSGeWCert.setText(this.mConfigurationService.getString(
                "SeGWCert_PATHcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "No Certificate"));

        this.mSeGWFQDN.setText(this.mConfigurationService.getString(
                "IPSEC_FQDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "gateway.example"));

        // The DSCP values are kept as ints but shown as text. The defaults come from
        // NgnConfigurationEntry constants.
        int SIPSignallingDSCP = this.mConfigurationService
                .getInt("SIPSignallingDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        NgnConfigurationEntry.DEFAULT_SIP_SIGNALING_DSCP);

        this.mSIPSignallingDSCP.setText(String.valueOf(SIPSignallingDSCP));

        int RTPMediaDSCP = this.mConfigurationService.getInt(
                "RTPMediaDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_RTPMEDIA_DSCP);
        this.mRTMediaDSCP.setText(String.valueOf(RTPMediaDSCP));

        // ArrayAdapter shows each item's toString, which is the description, so the user sees
        // None, Optional or Mandatory while the mode object stays in the array.
        ArrayAdapter<ScreenSecuritySRtpMode> adapter = new ArrayAdapter<ScreenSecuritySRtpMode>(
                this, android.R.layout.simple_spinner_item, sSpinnerSRtpModeItems);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.mSpSRtpMode.setAdapter(adapter);

        // The stored text is the mode's toString written by onPause. It is turned back into a mode
        // with valueOf, then into a position by getSpinnerIndex.
        this.mSpSRtpMode.setSelection(ScreenSecuritySRtpMode
                .getSpinnerIndex(tmedia_srtp_mode_t.valueOf(this.mConfigurationService.getString(
                        "SECURITY_SRTP_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_MODE))));

        ArrayAdapter<String> eapMethodAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, sSpinnerEAPMethodItems);

        eapMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.mEAPMethod.setAdapter(eapMethodAdapter);

        // The default passed is entry 0 itself, so a missing key and an unmatched value both
        // select position 0.
        this.mEAPMethod.setSelection(this
                .getSpinnerIndexValue(this.mConfigurationService.getString(
                        "EAPMethodcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        sSpinnerEAPMethodItems[0]),
                        sSpinnerEAPMethodItems));

        ArrayAdapter<String> eapPwdAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, sSpinnerEAPPwdItems);

        eapPwdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.mEAPPwd.setAdapter(eapPwdAdapter);

        // The lookup here always lands on 0 because the two entries are identical.
        this.mEAPPwd.setSelection(this
                .getSpinnerIndexValue(this.mConfigurationService.getString(
                        "EAPPwdcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        sSpinnerEAPPwdItems[0]),
                        sSpinnerEAPPwdItems));

        ArrayAdapter<String> ikeEncryptionAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item,
                sSpinnerIKEEncryptionAlgorithmItems);

        ikeEncryptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.mIKEEncryptionAlgorithm.setAdapter(ikeEncryptionAdapter);

        // The same string lookup pattern applies to the IKE and ESP spinners below. The read key
        // must be spelled exactly like the key used in onPause, or a saved choice would not
        // reload.
        this.mIKEEncryptionAlgorithm.setSelection(this
                        .getSpinnerIndexValue(
                                this.mConfigurationService.getString(
                                        "IKEEncryptionAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                        sSpinnerIKEEncryptionAlgorithmItems[0]),
                                sSpinnerIKEEncryptionAlgorithmItems));

        ArrayAdapter<String> ikeIntegrityAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item,
                sSpinnerIKEIntegrityAlgorithm);

        ikeIntegrityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.mIKEIntegrityAlgorithm.setAdapter(ikeIntegrityAdapter);

        this.mIKEIntegrityAlgorithm.setSelection(this.getSpinnerIndexValue(
                this.mConfigurationService.getString(
                        "IKEIntegrityAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        sSpinnerIKEIntegrityAlgorithm[0]),
                sSpinnerIKEIntegrityAlgorithm));

        ArrayAdapter<String> ikePseudoRandomFunctionAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item,
                sSpinnerIKEPseudoRandomFunction);

        ikePseudoRandomFunctionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.mIKEPseudoRandomFunction.setAdapter(ikePseudoRandomFunctionAdapter);

        // This key is spelled with a lowercase "random", and onPause writes the same spelling.
        this.mIKEPseudoRandomFunction.setSelection(this.getSpinnerIndexValue(
                this.mConfigurationService.getString(
                        "IKEPseudorandomFunctioncom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        sSpinnerIKEPseudoRandomFunction[0]),
                sSpinnerIKEPseudoRandomFunction));

        ArrayAdapter<String> ikeDiffiHellmanGroupAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item,
                sSpinnerIKEDiffiHellmanGroup);

        ikeDiffiHellmanGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.mIKEDiffiHellmanGroup.setAdapter(ikeDiffiHellmanGroupAdapter);

        // The group is stored as an int and converted to text so it can be matched against the
        // string array. For example, a stored 14 becomes "14", which is position 1. A stored 5
        // becomes "5", which matches nothing and gives position 0.
        this.mIKEDiffiHellmanGroup.setSelection(this.getSpinnerIndexValue(
                String.valueOf(this.mConfigurationService.getInt(
                        "IKEDiffieHellmanGroupcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        NgnConfigurationEntry.DEFAULT_IKE_DIFFIEHELLMANGROUP)),
                sSpinnerIKEDiffiHellmanGroup));

        ArrayAdapter<String> espEncryptionAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item,
                sSpinnerESPEncryptionAlgorithm);

        espEncryptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.mESPEncryptionAlgorithm.setAdapter(espEncryptionAdapter);

        this.mESPEncryptionAlgorithm.setSelection(this.getSpinnerIndexValue(
                this.mConfigurationService.getString(
                        "ESPEncryptionAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        sSpinnerESPEncryptionAlgorithm[0]),
                sSpinnerESPEncryptionAlgorithm));

        ArrayAdapter<String> espIntegrityAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item,
                sSpinnerESPIntegrityAlgorithm);

        espIntegrityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.mESPIntegrityAlgorithm.setAdapter(espIntegrityAdapter);

        this.mESPIntegrityAlgorithm.setSelection(this.getSpinnerIndexValue(
                this.mConfigurationService.getString(
                        "ESPIntegrityAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        sSpinnerESPIntegrityAlgorithm[0]),
                sSpinnerESPIntegrityAlgorithm));

        // The stored boolean falls back to NgnConfigurationEntry.DEFAULT_USE_SECURITY_HEADERS when
        // absent.
        boolean b = this.mConfigurationService.getBoolean(
                "UseSecurityHeaderscom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_USE_SECURITY_HEADERS);

        // Both branches simply copy b into the check box state.
        if (b) {
            this.mUseSecurityHeaders.setChecked(true);
        } else {
            this.mUseSecurityHeaders.setChecked(false);
        }

        // add listeners
        this.addConfigurationListener(this.mEtAMF);
        // These calls come after the setText and setChecked calls above, so filling the text
        // fields and the check box does not trip their change listeners. Java picks the overload
        // by each argument's declared type: EditText, Spinner or CheckBox.
        this.addConfigurationListener(this.mEtOpId);
        this.addConfigurationListener(this.mSpSRtpMode);
        this.addConfigurationListener(this.mSeGWFQDN);
        this.addConfigurationListener(this.mSBCCert);
        this.addConfigurationListener(this.mSGeWCert);
        this.addConfigurationListener(this.mEAPMethod);
        this.addConfigurationListener(this.mEAPPwd);
        this.addConfigurationListener(this.mIKEEncryptionAlgorithm);
        this.addConfigurationListener(this.mIKEIntegrityAlgorithm);
        this.addConfigurationListener(this.mIKEPseudoRandomFunction);
        this.addConfigurationListener(this.mIKEDiffiHellmanGroup);
        this.addConfigurationListener(this.mESPEncryptionAlgorithm);
        this.addConfigurationListener(this.mESPIntegrityAlgorithm);
        // The check box goes through the CheckBox overload, so toggling it marks the screen for
        // saving.
        this.addConfigurationListener(this.mUseSecurityHeaders);
    }

    /**
     * Linear search that returns the first entry for which NgnStringUtils.equals, called with
     * true, matches srvValue. With no match, or an empty array, it returns 0. For example,
     * "HMAC-MD5-96" in the ESP integrity array gives 2. Because of the fallback, an unmatched
     * stored value is shown as entry 0 and saved as entry 0 on the next save.
     */
    protected int getSpinnerIndexValue(final String srvValue,
                                       final String[] arrayValue) {
        for (int i = 0; i < arrayValue.length; i++) {
            if (NgnStringUtils.equals(srvValue, arrayValue[i], true)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Parses a DSCP field, giving 0 (never stored) when the text is not a number.
     */
    private static int parseDscp(final String text) {
        // Empty text, surrounding spaces, or digits beyond int range all make parseInt throw,
        // giving 0. "46" gives 46, and "-3" gives -3, which the caller's range check rejects.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Any checked-state change on the button sets the shared flag, whatever the new state.
     */
    protected void addConfigurationListener(final RadioButton radioButton) {
        radioButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        mComputeConfiguration = true;
                    }
                });
    }

    /**
     * Only onTextChanged sets the flag. It fires for every keystroke, paste, deletion or setText
     * made after the watcher is attached.
     */
    protected void addConfigurationListener(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                mComputeConfiguration = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Any toggle sets the flag, whether to checked or unchecked.
     */
    protected void addConfigurationListener(final CheckBox checkBox) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mComputeConfiguration = true;
            }
        });
    }

    /**
     * A new selection sets the flag. onNothingSelected leaves it unchanged.
     */
    protected void addConfigurationListener(Spinner spinner) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                mComputeConfiguration = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    protected void onPause() {

        // When the flag is set, every field is written back, not only the one that changed. The
        // whole batch is then committed once.
        if (this.mComputeConfiguration) {
            /* edit texts */
            this.mConfigurationService.putString(
                    "SECURITY_IMSAKA_AMF.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    this.mEtAMF.getText().toString());

            this.mConfigurationService.putString(
                    "SECURITY_IMSAKA_OPID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    this.mEtOpId.getText().toString());

            // Only values from 1 to 55 are stored. Any other number leaves the previous entry
            // untouched. For example, 10 is saved, while 0 or 56 is skipped.
            int mSIPSignallingDSCP = parseDscp(this.mSIPSignallingDSCP
                    .getText().toString());
            // The parsed value is logged before the range check, so rejected values also appear in
            // the log.
            KinLog.d(TAG, "DSCP is " + mSIPSignallingDSCP);
            if (mSIPSignallingDSCP > 0 && mSIPSignallingDSCP < 56)
                this.mConfigurationService.putInt(
                        "SIPSignallingDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        mSIPSignallingDSCP);

            int mRTPMediaDSCP = parseDscp(this.mRTMediaDSCP.getText()
                    .toString());
            KinLog.d(TAG, "RTMEDIA is " + mRTPMediaDSCP);
            // Same 1 to 55 window as the SIP value. Anything outside it keeps the previously
            // stored RTP media DSCP.
            if (mRTPMediaDSCP > 0 && mRTPMediaDSCP < 56) {
                KinLog.d(TAG, "RTMEDIA is " + mRTPMediaDSCP);
                this.mConfigurationService.putInt(
                        "RTPMediaDSCPcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        mRTPMediaDSCP);
            }

            // The mode's toString is stored, which is the text that onCreate hands to valueOf on
            // the next load.
            this.mConfigurationService
                    .putString(
                            "SECURITY_SRTP_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            sSpinnerSRtpModeItems[this.mSpSRtpMode
                                    .getSelectedItemPosition()].mMode.toString());

            // The certificate paths and the FQDN are saved verbatim, with no path or host check.
            this.mConfigurationService.putString(
                    "SBCCert_PATHcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    this.mSBCCert.getText().toString());

            this.mConfigurationService.putString(
                    "SeGWCert_PATHcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    this.mSGeWCert.getText().toString());

            this.mConfigurationService.putString(
                    "IPSEC_FQDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    this.mSeGWFQDN.getText().toString());

            // The array text at the selected position is stored, so the stored value is always one
            // of the listed names.
            this.mConfigurationService.putString(
                    "EAPMethodcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    sSpinnerEAPMethodItems[this.mEAPMethod
                            .getSelectedItemPosition()]);

            this.mConfigurationService
                    .putString(
                            "EAPPwdcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            sSpinnerEAPPwdItems[this.mEAPPwd.getSelectedItemPosition()]);

            this.mConfigurationService
                    .putString(
                            "IKEEncryptionAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            sSpinnerIKEEncryptionAlgorithmItems[this.mIKEEncryptionAlgorithm
                                    .getSelectedItemPosition()]);

            this.mConfigurationService
                    .putString(
                            "IKEIntegrityAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            sSpinnerIKEIntegrityAlgorithm[this.mIKEIntegrityAlgorithm
                                    .getSelectedItemPosition()]);

            // The pseudo-random function is written under the key that onCreate reads.
            this.mConfigurationService
                    .putString(
                            "IKEPseudorandomFunctioncom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            sSpinnerIKEPseudoRandomFunction[this.mIKEPseudoRandomFunction
                                    .getSelectedItemPosition()]);

            this.mConfigurationService
                    .putString(
                            "IKEPseudorandomFunctioncom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            sSpinnerIKEPseudoRandomFunction[this.mIKEPseudoRandomFunction
                                    .getSelectedItemPosition()]);

            this.mConfigurationService
                    .putString(
                            "IKEPseudorandomFunctioncom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            sSpinnerIKEPseudoRandomFunction[this.mIKEPseudoRandomFunction
                                    .getSelectedItemPosition()]);

            // The selected text is parsed back to an int. For example, position 0 gives "2", which
            // is stored as 2. Parsing succeeds because the array holds only digit strings.
            this.mConfigurationService
                    .putInt(
                            "IKEDiffieHellmanGroupcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            Integer.parseInt(sSpinnerIKEDiffiHellmanGroup[this.mIKEDiffiHellmanGroup
                                    .getSelectedItemPosition()]));

            this.mConfigurationService
                    .putString(
                            "ESPEncryptionAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            sSpinnerESPEncryptionAlgorithm[this.mESPEncryptionAlgorithm
                                    .getSelectedItemPosition()]);

            this.mConfigurationService
                    .putString(
                            "ESPIntegrityAlgorithmcom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            sSpinnerESPIntegrityAlgorithm[this.mESPIntegrityAlgorithm
                                    .getSelectedItemPosition()]);

            // Stored as a boolean under the key read in onCreate.
            this.mConfigurationService
                    .putBoolean(
                            "UseSecurityHeaderscom.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            this.mUseSecurityHeaders
                                    .isChecked());

            // The media session default SRTP mode is updated only when commit reports success. On
            // failure, only an error line is logged.
            if (!this.mConfigurationService.commit()) {
                KinLog.e(TAG, "Failed to Compute() configuration");
            } else {
                MediaSessionMgr
                        .defaultsSetSRtpMode(sSpinnerSRtpModeItems[this.mSpSRtpMode
                                .getSelectedItemPosition()].mMode);
            }

            // Cleared whether or not commit succeeded, so a failed save is not repeated on a later
            // pause unless a watched widget changes again.
            this.mComputeConfiguration = false;
        }

        super.onPause();
    }

    /**
     * Results other than RESULT_OK are ignored. An OK result is only logged or dropped, and no
     * setting is changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_PRIV_KEY) {

                // For the private key request, the returned data URI is logged at debug level.
                KinLog.d(TAG, data.getData().toString());

            } else if (requestCode == REQUEST_CODE_PUB_KEY
                    || requestCode == REQUEST_CODE_CA) {

            } else {

                // Any request code other than the three constants is logged at info level.
                KinLog.i(TAG, String.format(
                        "%d is an unknown request code", requestCode));

            }

        }
    }

    /**
     * Distinct codes let onActivityResult tell the three kinds of result apart.
     */
    private static final int REQUEST_CODE_PRIV_KEY = 1234;
    private static final int REQUEST_CODE_PUB_KEY = 12345;
    private static final int REQUEST_CODE_CA = 123456;

    /**
     * Pairs an SRTP mode with its display label, so one array feeds both the spinner text and the
     * stored mode.
     */
    private static class ScreenSecuritySRtpMode {

        /**
         * The mode value that is saved as text and passed to MediaSessionMgr.
         */
        private final tmedia_srtp_mode_t mMode;
        private final String mDescription;

        private ScreenSecuritySRtpMode(tmedia_srtp_mode_t mode,
                                       String description) {
            mMode = mode;
            mDescription = description;
        }

        /**
         * ArrayAdapter calls this to draw each row, so the label is what the spinner shows.
         */
        @Override
        public String toString() {
            return mDescription;
        }

        /**
         * Two items count as equal when their modes are equal. The labels are not compared.
         */
        @Override
        public boolean equals(Object o) {
            return mMode.equals(((ScreenSecuritySRtpMode) o).mMode);
        }

        /**
         * Compares references with == against each array entry and returns the first match. With
         * no match it returns 0, the "None" entry. For example, the mandatory mode gives 2.
         */
        static int getSpinnerIndex(tmedia_srtp_mode_t mode) {
            for (int i = 0; i < sSpinnerSRtpModeItems.length; i++) {
                if (mode == sSpinnerSRtpModeItems[i].mMode) {
                    return i;
                }
            }
            return 0;
        }
    }
}
