/*
 * Lets JVM tests talk to the app's plugins over the engine's messenger, with no Dart code running.
 * Each Dart builds and sets up a MainActivity under Robolectric and keeps that activity's
 * DartExecutor. Calls go out with a Reply as the result callback and are filled whenever the
 * handler answers. Work posted to the main looper runs only when idle drains it, so call keeps
 * idling until its reply arrives, while send leaves it pending for a later answerPermissions or
 * idle. Event channels are collected into plain lists, and echo prints them as they come.
 */
package io.zentaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity and plays the Dart side on its engine, waiting on the main looper for late replies. */
public final class Dart {
  public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  public final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  boolean echo;

  /**
   * Tries up to 1000 times, idling the main looper and then sleeping 10 ms while nothing has come,
   * so a reply from a background thread gets roughly ten seconds. If none comes, text stays null
   * and the caller sees that.
   */
  public Reply call(String channel, String method, Object arguments) throws InterruptedException {
    Reply reply = send(channel, method, arguments);
    for (int i = 0; i < 1000 && reply.text == null; i++) {
      idle();
      if (reply.text == null) {
        Thread.sleep(10);
      }
    }
    return reply;
  }

  /** Sends the call without waiting for its reply. */
  public Reply send(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    messenger.invokeMethod(channel, method, arguments, reply);
    return reply;
  }

  /** Answers the activity's last permission request as the user's taps would; gives the permissions asked for. */
  public String[] answerPermissions(int... grantResults) {
    // Needs a permission request to have been made first. The grant results pair with the
    // requested permissions in the same order.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    Intent data = new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
    // Dispatches the result under the key Android uses for permission requests, so the activity's
    // onRequestPermissionsResult runs as it would after the real dialog.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    return request.requestedPermissions;
  }

  /** Runs what is due on the main looper. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  public List<Object> listen(String channel) {
    List<Object> events = new ArrayList<>();
    // Events are appended in arrival order. success stores the event itself, error stores its code
    // and end of stream stores null, so tests can compare the list without parsing the printed
    // text.
    messenger.listen(channel, null, new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        add("event " + GSON.toJson(event), event);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        add("error " + errorCode + ": " + errorMessage, errorCode);
      }

      @Override
      public void endOfStream() {
        add("end of stream", null);
      }

      private void add(String text, Object event) {
        events.add(event);
        // Start sets echo so that every event is printed with its channel's name.
        if (echo) {
          System.out.println(channel + ": " + text);
        }
      }
    });
    return events;
  }

  /** A call's reply: text is null until it comes, then "success JSON", "error CODE: message" or "not implemented". */
  public static final class Reply implements MethodChannel.Result {
    /**
     * call checks text to know that a reply has come. value is set only by success, and errorCode
     * only by error.
     */
    public String text;
    public Object value;
    public String errorCode;

    @Override
    public void success(Object result) {
      value = result;
      text = "success " + GSON.toJson(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      this.errorCode = errorCode;
      text = "error " + errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
      text = "not implemented";
    }
  }
}
