// Stand-in for the Flutter engine (a host, not served): only what the app and its plugins call.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

/** Gives v1 plugins a registrar on the engine: context() is the application context, as in Flutter. */
public class ShimPluginRegistry {
  private final FlutterEngine engine;

  public ShimPluginRegistry(FlutterEngine engine) {
    this.engine = engine;
  }

  /**
   * pluginKey is ignored here, so a key asked for twice is accepted; Flutter's shim throws
   * IllegalStateException for a key already in use.
   */
  public PluginRegistry.Registrar registrarFor(String pluginKey) {
    return new PluginRegistry.Registrar() {
      @Override
      public Activity activity() {
        return engine.getActivity();
      }

      @Override
      public Context context() {
        return engine.getApplicationContext();
      }

      @Override
      public BinaryMessenger messenger() {
        return engine.getDartExecutor();
      }

      @Override
      public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        engine.addRequestPermissionsResultListener(listener);
      }
    };
  }
}
