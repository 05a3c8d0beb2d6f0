/*
 * Exercises the contact-permissions channel through Dart. Grants are changed on the Robolectric
 * application, and dialogs are answered through answerPermissions. Status reads 1 while
 * READ_CONTACTS and WRITE_CONTACTS are not granted and 2 once both are. A request made while
 * another is pending fails at once with REQUEST_IN_PROGRESS, while the pending one answers only
 * after the user's choice arrives.
 */
package io.zentaza.contact_permissions;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import io.zentaza.app.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactPermissionsPluginTest {
  private static final String CHANNEL = "io.zentaza.flutter.contact_permissions";
  private static final String[] DECLARED = {READ_CONTACTS, WRITE_CONTACTS};
  private final Dart dart = new Dart();

  @Test
  public void getStatusFollowsTheGrants() throws Exception {
    assertEquals(1, dart.call(CHANNEL, "getStatus", null).value);
    // Both declared permissions are granted, which moves the status from 1 to 2.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DECLARED);
    assertEquals(2, dart.call(CHANNEL, "getStatus", null).value);
  }

  @Test
  public void requestPermissionsAnswersWithTheUsersChoice() throws Exception {
    Dart.Reply granted = dart.send(CHANNEL, "requestPermissions", null);
    // The second request is refused at once, while the first is still unanswered: its text stays
    // null until answerPermissions runs.
    assertEquals("REQUEST_IN_PROGRESS", dart.call(CHANNEL, "requestPermissions", null).errorCode);
    assertNull(granted.text);
    // The request asks for exactly READ_CONTACTS and WRITE_CONTACTS, in that order.
    assertArrayEquals(DECLARED, dart.answerPermissions(PERMISSION_GRANTED, PERMISSION_GRANTED));
    assertEquals(2, granted.value);

    Dart.Reply denied = dart.send(CHANNEL, "requestPermissions", null);
    dart.answerPermissions(PERMISSION_DENIED, PERMISSION_DENIED);
    assertEquals(1, denied.value);

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DECLARED);
    // With both already granted, requestPermissions answers 2 straight away and leaves no dialog
    // to answer.
    assertEquals(2, dart.call(CHANNEL, "requestPermissions", null).value);
  }

  @Test
  public void shouldShowRationaleAsksAndroidForReadContacts() throws Exception {
    assertEquals(false, dart.call(CHANNEL, "shouldShowRationale", null).value);
    // Only the READ_CONTACTS rationale flag is set, and that alone turns the answer true.
    shadowOf(dart.activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
    assertEquals(true, dart.call(CHANNEL, "shouldShowRationale", null).value);
  }

  @Test
  public void openAppSettingsShowsTheAppsDetails() throws Exception {
    assertEquals(true, dart.call(CHANNEL, "openAppSettings", null).value);
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    // The intent's data is a package: URI carrying the app's own package name.
    assertEquals("package:io.zentaza.app.rbl", intent.getDataString());
  }
}
