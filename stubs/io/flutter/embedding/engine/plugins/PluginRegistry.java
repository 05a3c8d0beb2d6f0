// Stand-in for the Flutter engine (a host, not served): only what the app and its plugins call.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
  void add(FlutterPlugin plugin);
}
