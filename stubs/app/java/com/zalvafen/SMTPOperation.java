// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** An SMTP operation of one session; see SMTPSession. */
public class SMTPOperation {
    private final Worker worker;
    private final Worker.Task task;
    private volatile boolean cancelled;

    SMTPOperation(Worker worker, Worker.Task task) {
        this.worker = worker;
        this.task = task;
    }

    /** Queues the operation; the callback gets exactly one outcome on the main thread unless cancelled. */
    public void start(OperationCallback callback) {
        worker.run(task, () -> cancelled, callback);
    }

    public void cancel() {
        cancelled = true;
    }
}
