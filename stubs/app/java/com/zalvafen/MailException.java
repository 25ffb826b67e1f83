// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import jakarta.mail.AuthenticationFailedException;
import java.io.IOException;

/** A failed operation; errorCode() is 5 for an authentication failure, 1 for a connection failure, 0 otherwise. */
public class MailException extends Exception {
    private final int code;

    MailException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int errorCode() {
        return code;
    }

    static MailException from(Throwable error) {
        if (error instanceof MailException) return (MailException) error;
        int code = 0;
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof AuthenticationFailedException) { code = 5; break; }
            if (t instanceof IOException) code = 1;
        }
        return new MailException(code, String.valueOf(error.getMessage()), error);
    }
}
