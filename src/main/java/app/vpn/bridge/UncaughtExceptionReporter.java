/*
 * Uncaught-exception handler that logs the throwable, tries to forward it to Flutter as an error
 * event, and then hands it to the handler it wrapped so that handler still runs.
 */
package app.vpn.bridge;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {
  public final Thread.UncaughtExceptionHandler previousHandler;

  public UncaughtExceptionReporter(Thread.UncaughtExceptionHandler previousHandler) {
    this.previousHandler = previousHandler;
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable throwable) {
    Log.e("RubiaApp", "Uncaught exception in thread " + thread.getName(), throwable);

    // The report is wrapped so that a failure while formatting or sending cannot stop the previous
    // handler from being called.
    try {
      final String className = throwable.getClass().getName();
      final String msg = throwable.getMessage();
      final StringWriter sw = new StringWriter();
      final PrintWriter pw = new PrintWriter(sw);
      throwable.printStackTrace(pw);
      pw.flush();
      final String trace = sw.toString();
      // Caps the stack trace at 2000 characters: a 5000-character trace keeps its first 2000, and
      // a shorter one is kept whole.
      final String reducedTrace = trace.substring(0, Math.min(trace.length(), 2000));
      EventReporter.sendError(-100, "uncaught_exception", className + ": " + msg + "\n" + reducedTrace);
    } catch (Exception ignored) {
      // If we fail to even report, just fall through
    }

    // Call previous handler
    if (previousHandler != null) {
      previousHandler.uncaughtException(thread, throwable);
    }
  }
}
