/*
 * Pushes an error event to Flutter through the activity's shared event sink, as a map that marks
 * the service as not running and nests code, source and message under the error key.
 */
package app.vpn.bridge;

import base.Pair;

import collections.Maps;

import com.velvitec.rubia.MainActivity;

import io.flutter.plugin.common.EventChannel;

import runtime.NullChecks;

public abstract class EventReporter {
  public static void sendError(int code, String source, String message) {
    NullChecks.checkParameter("message", message);
    EventChannel.EventSink eventSinkValue = MainActivity.eventSink;
    // With no listener attached, the error is dropped without notice.
    if (eventSinkValue != null) {
      eventSinkValue.success(
          Maps.mapOf(
              new Pair("isRunning", Boolean.FALSE),
              new Pair(
                  "error",
                  Maps.mapOf(
                      new Pair("code", code),
                      new Pair("source", source),
                      new Pair("message", message)))));
    }
  }
}
