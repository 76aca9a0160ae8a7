package tasks;

import app.vpn.bridge.EventReporter;

/**
 * Reports an exception thrown on the VPN thread on the status channel.
 */
public final class ExceptionTask implements Runnable {
    public final int kind;
    public final Exception exception;

    public ExceptionTask(int kind, Exception exception) {
        this.kind = kind;
        this.exception = exception;
    }

    @Override
    public final void run() {
        // toString gives only the class name and message; the stack trace is not sent.
        EventReporter.sendError(-1, "vpn_thread", exception.toString());
    }
}
