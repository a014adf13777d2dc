/*
 * Tests the USSD screen by starting SCTransparentActivity with the extras of a pending USSD
 * request and then broadcasting USSD_RESPONSE intents to it. open() brings up the progress dialog;
 * answer() and answerError() wrap a text or an error code in ussd-data XML, send it through
 * response() and idle the main looper so the screen has handled it before assertions read
 * ShadowDialog.getLatestDialog(). Dialog contents are read by view id through text(). The expiry
 * test relies on JobSupport.fireAlarm, which fails unless the screen scheduled that alarm.
 */
package com.sellalor.wificall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.JobSupport;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The USSD screen (SCTransparentActivity) as ProcessOutgoingCall opens it for a code sent over IMS: the progress,
 * the network's answer as NgnSipService broadcasts it (USSD_RESPONSE with the ussd-data XML), and the expiry timer.
 */
@RunWith(RobolectricTestRunner.class)
public class UssdTest {
    /**
     * The MMI code handed to the screen; the 404 test expects it back in
     * RegistrationRulesUtil.mmiNumber.
     */
    private static final String NUMBER = "*100#";
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theNetworksAnswerReplacesTheProgressAndOkClosesTheScreen() {
        SCTransparentActivity screen = open();
        // Right after open() the latest dialog is the progress one.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(app.getString(R.string.str_ussd_progress), text(progress, android.R.id.message));

        // A success answer with code 903 carries the balance text as its ussd-string.
        answer(NgnIntentUtils.UssdResponseType.Success, 903, "Balance: 10.00 EUR");
        // The answer must close the progress before the result alert becomes the latest dialog.
        assertFalse(progress.isShowing());
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Balance: 10.00 EUR", text(shown, R.id.alert_message));
        ((Button) shown.findViewById(R.id.ok_button)).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theExpiryTimerDismissesAStuckProgress() {
        open();
        Dialog progress = ShadowDialog.getLatestDialog();
        // fireAlarm fails the test if no alarm with this action was scheduled, so this also checks
        // that open() set the expiry timer.
        JobSupport.fireAlarm("com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER");
        assertFalse(progress.isShowing());
    }

    @Test
    public void aPromptAsksForAReplyAndRefusalsShowTheirTexts() {
        open();
        // An Intermediate answer asks the user for a reply, its text shown in info_message.
        answer(NgnIntentUtils.UssdResponseType.Intermediate, 0, "1. Balance 2. Top up");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1. Balance 2. Top up", text(prompt, R.id.info_message));
        ((TextView) prompt.findViewById(R.id.body_text_ussd)).setText("1");
        // A non-empty reply enables default_send and clearing it disables the button again, so an
        // empty reply cannot be sent.
        assertTrue(prompt.findViewById(R.id.default_send).isEnabled());
        ((TextView) prompt.findViewById(R.id.body_text_ussd)).setText("");
        assertFalse(prompt.findViewById(R.id.default_send).isEnabled());

        // A success carrying error-code 3 and a failure with no XML at all each show their own
        // string resource in alert_message.
        answerError(NgnIntentUtils.UssdResponseType.Success, "3");
        assertEquals(app.getString(R.string.str_unknown_application), text(ShadowDialog.getLatestDialog(), R.id.alert_message));
        answerError(NgnIntentUtils.UssdResponseType.Failure, null);
        assertEquals(app.getString(R.string.str_invalid_mmi), text(ShadowDialog.getLatestDialog(), R.id.alert_message));
    }

    @Test
    public void aCodeTheNetworkDoesNotKnowIsRetriedOverCellular() {
        SCTransparentActivity screen = open();
        // A failure with code 404 and no XML makes the screen finish and leaves the retry to
        // RegistrationRulesUtil, whose running timer and saved MMI code are checked.
        Intent notFound = response(NgnIntentUtils.UssdResponseType.Failure, 404, null);
        app.sendBroadcast(notFound);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertTrue(RegistrationRulesUtil.isSocTimerRunning());
        assertEquals(NUMBER, RegistrationRulesUtil.mmiNumber);
    }

    /** The screen as ProcessOutgoingCall starts it once the USSD INVITE is placed. */
    private SCTransparentActivity open() {
        Intent intent = new Intent(app, SCTransparentActivity.class);
        // The extras the screen is started with: show the progress dialog, the MMI code, and a
        // session id of 7.
        intent.putExtra("is_ussd_progress_dialog", true);
        intent.putExtra("mmi_msg", NUMBER);
        intent.putExtra("com.selnevan.ello.ussd_sessionid", 7L);
        // setup() takes the activity through create, start, resume and visible; idling afterwards
        // lets posted work show the dialog.
        SCTransparentActivity screen = Robolectric.buildActivity(SCTransparentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private void answer(NgnIntentUtils.UssdResponseType type, int code, String text) {
        // The text goes into ussd-string as it is, with no escaping, so test texts must not
        // contain XML markup characters.
        app.sendBroadcast(response(type, code, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ussd-data>\n<language>en</language>\n"
                + "<ussd-string>" + text + "</ussd-string>\n</ussd-data>\n"));
        ShadowLooper.idleMainLooper();
    }

    private void answerError(NgnIntentUtils.UssdResponseType type, String errorCode) {
        // Errors are sent with code 500; a null errorCode sends no XML at all, otherwise a
        // ussd-data holding only language and error-code.
        app.sendBroadcast(response(type, 500, errorCode == null ? null
                : "<ussd-data><language>en</language><error-code>" + errorCode + "</error-code></ussd-data>"));
        ShadowLooper.idleMainLooper();
    }

    /** USSD_RESPONSE as NgnSipService.broadcastUssdResponse sends it. */
    private Intent response(NgnIntentUtils.UssdResponseType type, int code, String xml) {
        // The extras carry the XML, the response type enum and the code narrowed to short under
        // EXTRA_USSD_CODE.
        Intent intent = new Intent(NgnIntentUtils.INTENT_USSD_RESPONSE);
        intent.putExtra("responseXML", xml);
        intent.putExtra("responseType", type);
        intent.putExtra(NgnIntentUtils.EXTRA_USSD_CODE, (short) code);
        // Restricting the broadcast to the app's package delivers it only to the app's own
        // receivers.
        intent.setPackage(app.getPackageName());
        return intent;
    }

    /**
     * Throws if the id is absent or the view is not a TextView, which fails the test.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
