/*
 * Runnable that reports a native init failure code as an error event with a fixed source and a
 * message built from the code.
 */
package app.vpn.bridge;

public final class InitFailureTask implements Runnable {
  public final int code;

  public InitFailureTask(int code) {
    this.code = code;
  }

  @Override
  public final void run() {
    EventReporter.sendError(code, "hyrax_init", "Native init failed with code " + code);
  }
}
