/*
 * Coroutine body that serves one connection on the protect server. It reads a socket descriptor
 * number sent by the native side, asks the VPN service to protect it, and writes back a status.
 * Create and invoke follow the suspend lambda pattern: each launch builds a fresh copy, then runs
 * invokeSuspend once. Both integers use the device's native byte order.
 */
package app.vpn.bridge;

import android.util.Log;

import base.Unit;

import com.velvitec.rubia.RubiaVpnService;

import continuation.Continuation;

import coroutines.CoroutineScope;

import functions.Function2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import outcome.Results;

import resources.Closeables;

import runtime.NullChecks;

import suspendimpl.SuspendLambda;

// Handle protect request from native
public final class ProtectClientHandler extends SuspendLambda implements Function2 {
  public final RubiaVpnService vpnService;
  public final Socket clientSocket;

  public ProtectClientHandler(RubiaVpnService vpnService, Socket clientSocket, Continuation completion) {
    super(2, completion);
    this.vpnService = vpnService;
    this.clientSocket = clientSocket;
  }

  @Override
  public final Continuation create(Object value, Continuation completion)
  {
    return new ProtectClientHandler(vpnService, clientSocket, completion);
  }

  @Override
  public final Object invoke(Object value, Object completion)
  {
    return ((ProtectClientHandler)create((CoroutineScope)value, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    Results.throwOnFailure(result);

    Socket socket = clientSocket;
    NullChecks.checkNotNull(socket);
    try {
      Throwable failure = null;
      try {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buf = new byte[4];
        new DataInputStream(in).readFully(buf);
        // The request is exactly four bytes, and readFully throws if the peer closes early, which
        // is only logged by the outer catch. On a little-endian device, bytes 07 00 00 00 give fd
        // 7.
        int fd = ByteBuffer.wrap(buf).order(ByteOrder.nativeOrder()).getInt();

        boolean success;
        try {
          success = vpnService.protect(fd);
        } catch (Exception e) {
          Log.e("RubiaVPN", "Error protecting fd " + fd, e);
          success = false;
        }

        // The reply is a four-byte int: 0 on success, or -1 when protect returned false or threw.
        // The native side therefore gets an answer unless the write itself fails.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(success ? 0 : -1).array());
        out.flush();
        if (success) {
          Log.d("RubiaVPN", "Protect socket success fd " + fd);
        }
      } catch (Throwable t) {
        failure = t;
        throw t;
      } finally {
        // The socket is closed whether or not handling threw, and the recorded failure is passed
        // along with it.
        Closeables.closeFinally(socket, failure);
      }
    } catch (Exception e) {
      Log.e("RubiaVPN", "Error handling client", e);
    }

    return Unit.INSTANCE;
  }
}
