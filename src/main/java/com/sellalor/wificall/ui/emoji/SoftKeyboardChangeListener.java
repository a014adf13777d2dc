/*
 * Receives whether the soft keyboard is shown after each measured layout change.
 */
package com.sellalor.wificall.ui.emoji;

public interface SoftKeyboardChangeListener {
    void onSoftKeyboardChange(boolean isSoftKeyboardVisible);
}
