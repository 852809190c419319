/*
 * Carries a message plus a Bundle of string extras; addExtra returns the exception itself so
 * extras can be chained before throwing. The message is kept in its own field, not passed to
 * Exception.
 */
package com.app.terminal;

import android.os.Bundle;

public class SessionException extends Exception {
    String message;
    Bundle extras = new Bundle();

    SessionException(String message) {
        this.message = message;
    }

    public Bundle getExtras() {
        return extras;
    }

    public SessionException addExtra(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    public String getErrorMessage() {
        return message;
    }
}
