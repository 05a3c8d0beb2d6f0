/*
 * Hosts the Flutter app in a plain FlutterActivity with no native overrides.
 */
package io.zentaza.app;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
}
