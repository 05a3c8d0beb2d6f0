// Stand-in for the Flutter engine (a host, not served): only what the app and its plugins call.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value under key when the arguments are a map; null when there are none. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    // JSONObject arguments throw ClassCastException here; Flutter's MethodCall reads them too.
    return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
  }
}
