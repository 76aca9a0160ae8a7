// Stand-in for Flutter's EventChannel: registers its stream handler on the messenger under its
// name; the Dart side listens by calling onListen with its own sink.
package io.flutter.plugin.common;

public class EventChannel {
    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        // A null handler throws here; Flutter unregisters instead.
        messenger.handlers.put(name, handler);
    }
}
