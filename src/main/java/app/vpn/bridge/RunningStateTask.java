/*
 * Runnable that pushes the given running flag to the Flutter event sink as a single-entry
 * isRunning map, and does nothing when no listener is attached.
 */
package app.vpn.bridge;

import base.Pair;

import collections.Maps;

import com.velvitec.rubia.MainActivity;

import io.flutter.plugin.common.EventChannel;

// Reflect running state in event sink
public final class RunningStateTask implements Runnable {
  public final boolean running;

  public RunningStateTask(boolean running) {
    this.running = running;
  }

  @Override
  public final void run() {
    EventChannel.EventSink eventSinkVal = MainActivity.eventSink;
    if (eventSinkVal != null) {
      eventSinkVal.success(Maps.singletonMapOf(new Pair("isRunning", running)));
    }
  }
}
