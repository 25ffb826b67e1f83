// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** An IMAP operation of one session; see IMAPSession. */
public class IMAPOperation {
    private final Worker worker;
    Worker.Task task;
    volatile boolean cancelled;

    IMAPOperation(Worker worker) {
        this.worker = worker;
    }

    /** Queues the operation; the callback gets exactly one outcome on the main thread unless cancelled. */
    public void start(OperationCallback callback) {
        worker.run(task, () -> cancelled, callback);
    }

    public void cancel() {
        cancelled = true;
    }
}
