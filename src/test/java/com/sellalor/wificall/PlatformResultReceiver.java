package com.sellalor.wificall;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * ResultReceiver as the platform runs it (set in robolectric.properties for every test): a result is posted to the
 * receiver's handler. Robolectric's own shadow runs it at once on the sending thread, so the drafts service's
 * worker thread updated the conversation list's views.
 */
@Implements(ResultReceiver.class)
public class PlatformResultReceiver {
}
