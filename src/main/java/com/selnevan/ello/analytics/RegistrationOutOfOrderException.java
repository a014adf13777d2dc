/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.selnevan.ello.analytics;

public class RegistrationOutOfOrderException extends Exception {

    public RegistrationOutOfOrderException(String message) {
        super(message);
    }
}
