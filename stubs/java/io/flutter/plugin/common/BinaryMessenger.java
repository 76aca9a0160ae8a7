// Stand-in for Flutter's messenger: the handlers registered on it, by channel name.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public final Map<String, Object> handlers = new ConcurrentHashMap<>();
}
