/*
 * Runs one native VPN session on its own thread. It opens a loopback protect server, passes its
 * port to the native library through an environment variable, and starts the accept loop on a
 * background coroutine. It then initializes and runs the native library with the JSON config plus
 * the tun descriptor. Failures are posted to the main handler, and cleanup always closes the
 * descriptor, clears the active flag, stops the server and cancels the loop.
 */
package app.vpn.bridge;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velvitec.rubia.RubiaNative;
import com.velvitec.rubia.RubiaVpnService;

import coroutines.Coroutines;
import coroutines.DispatcherSet;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;

import runtime.ObjectHolder;

import status.VpnStatus;

import tasks.ExceptionTask;

// VpnService thread
public final class VpnThread implements Runnable {
  public final String configJson;
  public final ParcelFileDescriptor tunDescriptor;
  public final JSONObject logOptions;
  public final RubiaVpnService vpnService;

  public VpnThread(String configJson, ParcelFileDescriptor tunDescriptor, JSONObject logOptions, RubiaVpnService vpnService) {
    this.configJson = configJson;
    this.tunDescriptor = tunDescriptor;
    this.logOptions = logOptions;
    this.vpnService = vpnService;
  }

  @Override
  public final void run() {
    try {
      RubiaNative nativeInstance;
      // The holders let the finally block reach the server and the job even when setup fails
      // partway; each value stays null if its step was not reached.
      ObjectHolder serverObj = new ObjectHolder();
      ObjectHolder jobObj = new ObjectHolder();

      Log.d("RubiaVPN", "VPN thread start");
      try {
        VpnStatus.setActive(true);

        InetAddress localhost = InetAddress.getByName("127.0.0.1");
        // Port 0 picks a free port, with a backlog of 5, bound only to loopback.
        ServerSocket server = new ServerSocket(0, 5, localhost);
        serverObj.value = server;

        int port = server.getLocalPort();
        Log.d("RubiaVPN", "Protect server listening on port " + port);
        nativeInstance = RubiaNative.instance;
        nativeInstance.setEnv("HYRAX_PROTECT_PORT", String.valueOf(port));

        jobObj.value = Coroutines.launch(
          Coroutines.scopeOf(DispatcherSet.background),
          new ProtectServerLoop(serverObj, vpnService, null)
        );

        JSONObject config = new JSONObject(configJson);
        // The native config is the caller's JSON with tun_fd added; this thread closes the
        // descriptor in the finally block.
        config.put("tun_fd", tunDescriptor.getFd());
        String configStr = config.toString();
        Log.d("RubiaVPN", "Config with tun_fd: " + configStr);

        JSONObject logConfig = logOptions.optJSONObject("log");
        // The defaults apply only when the log object is missing. If the object exists without a
        // level or server, optString yields an empty string instead.
        String level = logConfig != null ? logConfig.optString("level") : "debug";
        String logServer = logConfig != null ? logConfig.optString("server") : "127.0.0.1:1212";
        Log.d("RubiaVPN", "Log config - level: " + level + ", server: " + logServer);

        int initCode = nativeInstance.init(level, logServer);
        if (initCode != 0) {
          Log.e("RubiaVPN", "hyrax_init failed with code: " + initCode);
          RubiaVpnService.mainHandler.post(new InitFailureTask(initCode));
          return;
        }

        // A zero return counts as a normal exit and posts nothing. For example, code 1 maps to the
        // config error text, while 2 falls to Unknown error.
        int runCode = nativeInstance.run(configStr);
        if (runCode != 0) {
          String reason;
          switch (runCode) {
            case -1:
              reason = "Native library panic (crash)";
              break;
            case 1:
              reason = "Config parse or validation error";
              break;
            default:
              reason = "Unknown error";
          }
          Log.e("RubiaVPN", "hyrax_run exited with code: " + runCode + " (" + reason + ")");
          RubiaVpnService.mainHandler.post(new RunFailureTask(runCode, reason));
        }
      } catch (Exception e) {
        Log.e("RubiaVPN", "Error running native VPN: " + e);
        RubiaVpnService.mainHandler.post(new ExceptionTask(7, e));
      } finally {
        tunDescriptor.close();
        VpnStatus.setActive(false);

        // Stop protect server on VPN shutdown
        ServerSocket server = (ServerSocket) serverObj.value;
        // Closing the server makes the pending accept in the loop throw, which ends the loop.
        if (server != null) server.close();

        if (jobObj.value != null) {
          Coroutines.runBlocking(new JobCancellation(jobObj, null));
        }
      }

      Log.d("RubiaVPN", "VPN thread exit");
    } catch (Throwable undeclared) {
      // Checked exceptions, such as those from closing the descriptor or the server, are rethrown
      // unchanged without wrapping.
      throw sneakyThrow(undeclared);
    }
  }

  // Rethrows checked exceptions from cleanup without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
