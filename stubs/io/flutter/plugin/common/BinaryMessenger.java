// Stand-in for the Flutter engine (a host, not served): only what the app and its plugins call.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Joins channel names to their handlers. invokeMethod, listen and cancel play the Dart side: values
 * pass as they are (maps as HashMap, lists as ArrayList, as Flutter's codec gives them).
 */
public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /** A channel with no handler answers error "MissingPluginException"; a handler that throws, error "error". */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      result.error("MissingPluginException", "No handler on channel " + channel, null);
      return;
    }
    try {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    } catch (RuntimeException e) {
      // The message is e.toString(), class name included, where Flutter's MethodChannel sends
      // e.getMessage().
      result.error("error", e.toString(), null);
    }
  }

  public void listen(String channel, Object arguments, EventChannel.EventSink events) {
    streamHandler(channel).onListen(arguments, events);
  }

  public void cancel(String channel, Object arguments) {
    streamHandler(channel).onCancel(arguments);
  }

  private EventChannel.StreamHandler streamHandler(String channel) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler == null) {
      throw new IllegalArgumentException("No stream handler on channel " + channel);
    }
    return handler;
  }
}
