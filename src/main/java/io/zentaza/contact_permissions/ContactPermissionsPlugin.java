/*
 * Connects a Flutter method channel to Android's contact permissions and answers status,
 * rationale, request and settings calls. Only the READ_CONTACTS and WRITE_CONTACTS permissions
 * declared in the app's manifest are checked or requested, so an app that declares neither gets an
 * unknown status. A request stores the caller's Result in pendingResult. The permissions-result
 * listener set up at registration later completes it through handlePermissions and processResult,
 * which clear it, so only one request runs at a time. Status values go back as the integers 0 for
 * unknown, 1 for denied and 2 for granted.
 */
package io.zentaza.contact_permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.Log;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.ArrayList;
import java.util.List;

public class ContactPermissionsPlugin implements MethodCallHandler {

  private static final String CHANNEL = "io.zentaza.flutter.contact_permissions";
  private static final String TAG = "contact_permissions";

  private static final int PERMISSION_STATUS_UNKNOWN = 0;
  private static final int PERMISSION_STATUS_DENIED = 1;
  private static final int PERMISSION_STATUS_GRANTED = 2;

  /**
   * Tags this plugin's permission dialogs so the listener registered below consumes only results
   * from its own requests.
   */
  private static final int REQUEST_CODE = 120853;

  private final PluginRegistry.Registrar registrar;
  /**
   * Holds the Result of the request that is waiting for the user's answer. It is non-null only
   * between requestPermissions storing it and processResult completing it.
   */
  private Result pendingResult;

  /** Plugin registration. */
  public static void registerWith(Registrar registrar) {
    MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);
    ContactPermissionsPlugin plugin = new ContactPermissionsPlugin(registrar);
    channel.setMethodCallHandler(plugin);
    // Returning true marks the result as handled here; other request codes return false and are
    // left to other listeners.
    registrar.addRequestPermissionsResultListener(new PluginRegistry.RequestPermissionsResultListener() {
      @Override
      public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
          plugin.handlePermissions(permissions, grantResults);
          return true;
        }
        return false;
      }
    });
  }

  private ContactPermissionsPlugin(Registrar registrar) {
    this.registrar = registrar;
  }

  @Override
  public void onMethodCall(final MethodCall call, final Result pendingResult) {
    final Context context = registrar.context();

    // A missing context fails every method, including those that never touch it.
    if (context == null) {
      Log.w(TAG, "Unable to detect current Activity or App Context.");
      pendingResult.error("ERROR_MISSING_CONTEXT", "Unable to detect current Activity or Active Context.", null);
      return;
    }
      switch (call.method) {
        case "getStatus":
          pendingResult.success(getStatus(context));
          break;
        case "shouldShowRationale":
          // The activity may be null; shouldShowRequestPermissionRationale then returns false
          // through its instanceof check.
          pendingResult.success(shouldShowRequestPermissionRationale(registrar.activity()));
          break;
        case "requestPermissions":
          // A second request while one is waiting is rejected instead of overwriting the stored
          // Result, which would leave the first caller unanswered.
          if (this.pendingResult != null) {
            pendingResult.error("REQUEST_IN_PROGRESS", "A request is pending.", null);
            return;
          }

          // The Result must be stored before requestPermissions runs, because that method may
          // complete it at once through processResult when no dialog is needed.
          this.pendingResult = pendingResult;
          requestPermissions();
          break;
        case "openAppSettings":
          pendingResult.success(openAppSettings(context));
          break;
        default:
          pendingResult.notImplemented();
          break;
      }
    }
  
  /**
   * Reports denied as soon as any declared contact permission is denied, and granted only when
   * every declared one is granted.
   */
  private int getStatus(Context context) {
    List<String> permissions = getPermissionsFromManifest(context);

    if (permissions == null) {
      return PERMISSION_STATUS_GRANTED;
    } else if (permissions.isEmpty()) {
      Log.w(TAG, "Contact permissions missing from the Manifest.xml");
      return PERMISSION_STATUS_UNKNOWN;
    } else if (context == null) {
      Log.w(TAG, "Could not get the permissions status (Context is null)");
      return PERMISSION_STATUS_UNKNOWN;
    }

    // Apps targeting SDK levels below 23 skip the per-permission check, so granted is returned
    // without asking the system.
    boolean isMarshmallowAndAbove = context.getApplicationInfo().targetSdkVersion >= 23;
    if (isMarshmallowAndAbove) {
      // Example: READ granted and WRITE denied means the first pass breaks out of the switch and
      // the second returns 1 (denied).
      for (String permission : permissions) {
        switch (ContextCompat.checkSelfPermission(context, permission)) {
          case PackageManager.PERMISSION_DENIED:
            return PERMISSION_STATUS_DENIED;
          case PackageManager.PERMISSION_GRANTED:
            break;
          default:
            return PERMISSION_STATUS_UNKNOWN;
        }
      }
    }
    return PERMISSION_STATUS_GRANTED;
  }

  private void requestPermissions() {
    final Activity activity = registrar.activity();

    if (activity == null) {
      Log.w(TAG, "Could not request permissions (Activity from registrar is null)");
      processResult(PERMISSION_STATUS_UNKNOWN);
      return;
    }

    // Skips the system dialog when everything declared is already granted and answers 2 straight
    // away.
    int currentStatus = getStatus(activity);

    if (currentStatus != PERMISSION_STATUS_GRANTED) {
      List<String> permissionsToRequest = getPermissionsFromManifest(activity);

      // An empty list means the manifest declares neither permission, so the pending request is
      // answered unknown instead of showing an empty dialog.
      if (permissionsToRequest == null || permissionsToRequest.isEmpty()) {
        processResult(PERMISSION_STATUS_UNKNOWN);
      } else {
        // The answer arrives later in the listener registered in registerWith, matched by
        // REQUEST_CODE.
        ActivityCompat.requestPermissions(registrar.activity(), permissionsToRequest.toArray(new String[permissionsToRequest.size()]), REQUEST_CODE);
      }
    } else {
      processResult(PERMISSION_STATUS_GRANTED);
    }
  }

  /**
   * Opens this app's system details page as a new task that stays out of history and recents. Any
   * failure to start it yields false instead of throwing.
   */
  private boolean openAppSettings(Context context) {
    try {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setData(Uri.parse("package:" + context.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      context.startActivity(intent);
      return true;
    } catch (Exception ignore) {
      return false;
    }
  }

  /**
   * Uses the grant of the first contact permission in the returned arrays, so with READ granted
   * and WRITE denied the answer depends on which comes first. Arrays with no contact permission,
   * including empty ones, answer unknown.
   */
  private void handlePermissions(String[] permissions, int[] grantResults) {
    if (pendingResult == null) {
      Log.i(TAG, "Grants handling skipped (no pending Flutter Result)");
      return;
    }

    for (int i = 0; i < permissions.length; i++) {
      if (isContactPermission(permissions[i])) {
        processResult(toPermissionStatus(grantResults[i]));
        return;
      }
    }

    processResult(PERMISSION_STATUS_UNKNOWN);
  }

  private void processResult(int result) {
    // Requires a stored Result. Clearing it afterwards lets the next requestPermissions call
    // through.
    pendingResult.success(result);
    pendingResult = null;
  }

  private int toPermissionStatus (int grantResult) {
    // Any value other than granted maps to denied (1).
    return grantResult == PackageManager.PERMISSION_GRANTED ? PERMISSION_STATUS_GRANTED : PERMISSION_STATUS_DENIED;
  }

  private static boolean isContactPermission(String permission) {
    return permission.equals(Manifest.permission.WRITE_CONTACTS) || permission.equals(Manifest.permission.READ_CONTACTS);
  }

  /**
   * Builds the list in a fixed order, READ before WRITE, keeping only those the manifest declares.
   * The list is empty when neither is declared.
   */
  private static List<String> getPermissionsFromManifest(Context context) {
    ArrayList<String> permissions = new ArrayList<>();
    if (isInManifest(Manifest.permission.READ_CONTACTS, context)) {
      permissions.add(Manifest.permission.READ_CONTACTS);
    }
    if (isInManifest(Manifest.permission.WRITE_CONTACTS, context)) {
      permissions.add(Manifest.permission.WRITE_CONTACTS);
    }
    return permissions;
  }

  /**
   * Looks through the permissions the package requests. Lookup errors are logged and treated as
   * not declared.
   */
  private static boolean isInManifest(String permission, Context context) {
    try {
      PackageInfo info = context
              .getPackageManager()
              .getPackageInfo(
                      context.getPackageName(), PackageManager.GET_PERMISSIONS);

      if (info == null) {
        Log.w(TAG, "Unable to determine permissions to request (PackageInfo is null)");
        return false;
      }

      for (String requestedPermission : info.requestedPermissions) {
        if (requestedPermission.equals(permission)) {
          return true;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Could not check manifest for permission " + permission, e);
    }

    return false;
  }

  /**
   * Takes a Context so that a null or non-activity argument can be turned away by the instanceof
   * check.
   */
  private static boolean shouldShowRequestPermissionRationale(Context context) {
    if (!(context instanceof Activity)) {
      Log.e(TAG, "Could not determine if a permission rational is needed (Activity is null)");
      return false;
    }

    final Activity activity = (Activity) context;
    final List<String> permissions = getPermissionsFromManifest(activity);

    if (permissions == null) {
      return false;
    } else if (permissions.isEmpty()) {
      Log.w(TAG, "Contact permissions missing from the Manifest.xml, no rationale needed.");
      return false;
    }

   // Only need to check for one of the contact permissions.
    for (String permission : permissions) {
      // The loop body returns on the first element, which is READ_CONTACTS whenever the manifest
      // declares it.
      return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    return false;
  }
}
