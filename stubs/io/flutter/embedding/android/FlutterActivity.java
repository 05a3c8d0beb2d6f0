// Stand-in for the Flutter engine (a host, not served): only what the app and its plugins call.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

/** Makes the engine when created, attaches itself and registers the app's plugins. */
public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only the engine is made and the plugins registered here; Flutter's activity also shows a
    // FlutterView and runs the Dart entrypoint.
    flutterEngine = new FlutterEngine(this);
    flutterEngine.attachToActivity(this);
    GeneratedPluginRegistrant.registerWith(flutterEngine);
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    flutterEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
