/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.selnevan.ello.analytics;

public class UnknownWifiCallIDException extends Exception {

    public UnknownWifiCallIDException (String message) {
        super(message);
    }
}
