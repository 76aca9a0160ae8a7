/*
 * Runnable that forwards a nonzero native run exit code and its reason text as an error event from
 * the run source.
 */
package app.vpn.bridge;

public final class RunFailureTask implements Runnable {
  public final int code;
  public final String message;

  public RunFailureTask(int code, String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  public final void run() {
    EventReporter.sendError(code, "hyrax_run", message);
  }
}
