// Stand-in for the Flutter engine (a host, not served): only what the app and its plugins call.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * The binding offers only getActivity here; Flutter's also takes permission-result and other
 * activity listeners.
 */
public interface ActivityPluginBinding {
  Activity getActivity();
}
