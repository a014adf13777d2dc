/*
 * Declares an empty marker interface that requires nothing of its implementers.
 */
package com.ixvolia.android.incallui;

public interface Ui {
}
