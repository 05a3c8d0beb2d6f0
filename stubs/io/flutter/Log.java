// Stand-in for the Flutter engine (a host, not served): only what the app and its plugins call.
package io.flutter;

public final class Log {
  public static void d(String tag, String message) {
    android.util.Log.d(tag, message);
  }

  public static void i(String tag, String message) {
    android.util.Log.i(tag, message);
  }

  public static void w(String tag, String message) {
    android.util.Log.w(tag, message);
  }

  public static void e(String tag, String message) {
    android.util.Log.e(tag, message);
  }

  public static void e(String tag, String message, Throwable throwable) {
    android.util.Log.e(tag, message, throwable);
  }
}
