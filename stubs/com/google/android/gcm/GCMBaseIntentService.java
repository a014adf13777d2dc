// Stand-in for Google's GCM client (GCMBaseIntentService): dispatches REGISTRATION and RECEIVE intents to the
// app's callbacks and keeps the registration id for GCMRegistrar.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A registration result updates the id GCMRegistrar stores before the app's matching callback is
 * called.
 */
public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMBaseIntentService";
    private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /** Only the app's override knows the sender ids; this base is built without any. */
    protected String[] getSenderIds(Context context) {
        // Unlike the library's base, which returns the ids passed to its constructor, this one
        // throws unless overridden.
        throw new IllegalStateException("sender ids not set on the constructor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            handleRegistration(intent);
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(this, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(this, intent);
            }
        } else {
            Log.w(TAG, "unexpected intent " + action);
        }
    }

    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
            String oldId = GCMRegistrar.getRegistrationId(this);
            GCMRegistrar.setRegistrationId(this, "");
            onUnregistered(this, oldId);
        } else if (registrationId != null) {
            GCMRegistrar.setRegistrationId(this, registrationId);
            onRegistered(this, registrationId);
        } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
            if (onRecoverableError(this, error)) {
                // Registers again at once, where the library schedules the retry after a growing
                // backoff delay.
                GCMRegistrar.register(this, getSenderIds(this));
            }
        } else {
            onError(this, error);
        }
    }
}
