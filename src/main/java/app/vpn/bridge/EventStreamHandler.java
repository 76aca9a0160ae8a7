/*
 * Ties the activity's static event sink to the Flutter event channel's lifecycle. Listening stores
 * the sink and at once sends the current running flag. Cancelling clears it, so later reports are
 * dropped.
 */
package app.vpn.bridge;

import base.Pair;

import collections.Maps;

import com.velvitec.rubia.MainActivity;
import com.velvitec.rubia.RubiaVpnService;

import io.flutter.plugin.common.EventChannel;

public final class EventStreamHandler implements EventChannel.StreamHandler {
  @Override
  public final void onCancel(Object arguments) {
    MainActivity.eventSink = null;
  }

  @Override
  public final void onListen(Object arguments, EventChannel.EventSink events) {
    MainActivity.eventSink = events;
    if (events != null) {
      events.success(Maps.singletonMapOf(new Pair("isRunning", RubiaVpnService.running)));
    }
  }
}
