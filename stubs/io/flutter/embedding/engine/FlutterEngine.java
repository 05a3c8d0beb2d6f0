// Stand-in for the Flutter engine (a host, not served): only what the app and its plugins call.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.util.ArrayList;
import java.util.List;

/** Holds the channels (the Dart side is played through getDartExecutor()) and the plugins. */
public class FlutterEngine {
  private final Context applicationContext;
  private final BinaryMessenger dartExecutor = new BinaryMessenger();
  private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
  private Activity activity;

  public FlutterEngine(Context context) {
    applicationContext = context.getApplicationContext();
  }

  public BinaryMessenger getDartExecutor() {
    return dartExecutor;
  }

  public Context getApplicationContext() {
    return applicationContext;
  }

  public Activity getActivity() {
    return activity;
  }

  public void attachToActivity(Activity activity) {
    this.activity = activity;
  }

  public PluginRegistry getPlugins() {
    // Each call returns a new registry that keeps nothing, so a plugin added twice is attached
    // twice, where Flutter's registry skips a plugin class it already holds.
    return plugin -> {
      plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(dartExecutor));
      if (plugin instanceof ActivityAware && activity != null) {
        ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
      }
    };
  }

  public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    permissionListeners.add(listener);
  }

  /** Every listener hears the result, as in Flutter; true when one of them took it. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean handled = false;
    for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
      handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
    }
    return handled;
  }
}
