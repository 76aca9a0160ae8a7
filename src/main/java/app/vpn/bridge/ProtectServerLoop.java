/*
 * Coroutine body that accepts connections on the protect server socket in a loop and launches a
 * ProtectClientHandler for each one, in the scope this lambda was started with. The server socket
 * comes through a holder shared with the VPN thread. Closing the socket there makes accept throw,
 * which ends the loop.
 */
package app.vpn.bridge;

import android.util.Log;

import base.Unit;

import com.velvitec.rubia.RubiaVpnService;

import continuation.Continuation;

import coroutines.CoroutineScope;
import coroutines.Coroutines;

import functions.Function2;

import java.net.ServerSocket;
import java.net.Socket;

import outcome.Results;

import runtime.ObjectHolder;

import suspendimpl.SuspendLambda;

// Loop to accept socket fd to protect from native
public final class ProtectServerLoop extends SuspendLambda implements Function2 {
  public Object launchScope;
  public final ObjectHolder serverObj;
  public final RubiaVpnService vpnService;

  public ProtectServerLoop(ObjectHolder serverObj, RubiaVpnService vpnService, Continuation completion) {
    super(2, completion);
    this.serverObj = serverObj;
    this.vpnService = vpnService;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    ProtectServerLoop loop = new ProtectServerLoop(serverObj, vpnService, completion);
    // Keeps the launching scope so that each client handler is launched in that same scope.
    loop.launchScope = value;
    return loop;
  }

  @Override
  public final Object invoke(Object value, Object completion) {
    return ((ProtectServerLoop)create((CoroutineScope)value, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    Results.throwOnFailure(result);
    CoroutineScope externalScope = (CoroutineScope)launchScope;

    while (true) {
      try {
        Socket client = ((ServerSocket)serverObj.value).accept();
        Coroutines.launch(
          externalScope,
          new ProtectClientHandler(vpnService, client, null)
        );
      } catch (Exception e) {
        // Any accept failure, including the socket being closed at shutdown, is treated as a
        // normal stop and returns.
        Log.d("RubiaVPN", "Protect server stopped");
        return Unit.INSTANCE;
      }
    }
  }
}
