// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** Receives the outcome of one started operation on the Android main thread. */
public interface OperationCallback {
    void succeeded();

    void failed(MailException exception);
}
