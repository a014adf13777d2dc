/*
 * Checked exception whose two constructors pass straight to Exception, with or without a message.
 */
package com.selnevan.ello.ui.util;

public class ExceedMessageSizeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExceedMessageSizeException() {
        super();
    }

    public ExceedMessageSizeException(String message) {
        super(message);
    }
}
