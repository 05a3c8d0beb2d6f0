/*
 * Drives the Kontakt beacon channel and its devices, eddystones and state event channels through
 * Dart. Bluetooth is played by Robolectric's ShadowBluetoothAdapter. ProximityManager's static
 * SCANNING list gives the test the newest manager, and its static report methods feed that manager
 * sightings. startScan takes a map whose uid.namespaces lists Eddystone namespaces and whose
 * ktk.interval is in seconds. If ACCESS_FINE_LOCATION is missing, startScan asks for it and
 * answers only once that request is resolved. Without a Bluetooth adapter, every method except
 * isAvailable answers bluetooth_unavailable.
 */
package io.zentaza.kontaktplugin;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import io.zentaza.app.Dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class KontaktPluginTest {
  private static final String CHANNEL = "io.zentaza.kontakt";

  /**
   * Uses ArrayList and HashMap, the types Flutter's standard codec produces on Android. An
   * interval of 0.5 s turns into the 500 ms checked on the manager's configuration.
   */
  private static HashMap<String, Object> scanArguments(String namespace, double interval) {
    HashMap<String, Object> uid = new HashMap<>();
    uid.put("namespaces", new ArrayList<>(List.of(namespace)));
    HashMap<String, Object> ktk = new HashMap<>();
    ktk.put("interval", interval);
    HashMap<String, Object> arguments = new HashMap<>();
    arguments.put("uid", uid);
    arguments.put("ktk", ktk);
    return arguments;
  }

  /**
   * Expects at least one manager in the list. With none, the index is -1 and get throws.
   */
  private static ProximityManager newestScanning() {
    return ProximityManager.SCANNING.get(ProximityManager.SCANNING.size() - 1);
  }

  /**
   * Keeps only each event's type, in arrival order.
   */
  private static List<Object> types(List<Object> events) {
    List<Object> types = new ArrayList<>();
    events.forEach(event -> types.add(((Map<?, ?>) event).get("type")));
    return types;
  }

  @Test
  public void availabilityAndStateFollowTheAdapter() throws Exception {
    Dart dart = new Dart();
    ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
    assertEquals(true, dart.call(CHANNEL, "isAvailable", null).value);
    // Both the enabled flag and the state are set, so the checks hold whichever of them the plugin
    // reads.
    adapter.setEnabled(true);
    adapter.setState(BluetoothAdapter.STATE_ON);
    assertEquals(true, dart.call(CHANNEL, "isOn", null).value);
    assertEquals(BluetoothState.poweredOn.value, dart.call(CHANNEL, "state", null).value);
    adapter.setEnabled(false);
    adapter.setState(BluetoothAdapter.STATE_OFF);
    assertEquals(false, dart.call(CHANNEL, "isOn", null).value);
    assertEquals(BluetoothState.poweredOff.value, dart.call(CHANNEL, "state", null).value);
  }

  @Test
  public void withoutAdapterOnlyIsAvailableAnswers() throws Exception {
    // Set before Dart is built, so the activity and its plugins start without a default adapter.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    Dart dart = new Dart();
    assertEquals(false, dart.call(CHANNEL, "isAvailable", null).value);
    for (String method : new String[] {"isOn", "state", "startScan", "stopScan"}) {
      assertEquals(method, "bluetooth_unavailable", dart.call(CHANNEL, method, null).errorCode);
    }
  }

  @Test
  public void startScanAsksForFineLocationFirst() throws Exception {
    Dart dart = new Dart();
    Dart.Reply started = dart.send(CHANNEL, "startScan", scanArguments("ns1", 0.5));
    // A second startScan while the location request is pending fails at once, and the first one
    // stays unanswered.
    assertEquals("REQUEST_IN_PROGRESS", dart.call(CHANNEL, "startScan", scanArguments("ns1", 0.5)).errorCode);
    assertNull(started.text);
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, dart.answerPermissions(PERMISSION_GRANTED));
    assertEquals("success null", started.text);
    // Scanning starts on the newest manager only after the grant has been answered.
    assertTrue(newestScanning().isScanning());
  }

  @Test
  public void aScanThatNeverStartedStillAnswers() throws Exception {
    Dart dart = new Dart();
    // stopScan succeeds even though no scan was ever started.
    assertEquals("success null", dart.call(CHANNEL, "stopScan", null).text);
    Dart.Reply started = dart.send(CHANNEL, "startScan", scanArguments("ns1", 0.5));
    dart.answerPermissions(PERMISSION_DENIED);
    // A denied location request ends the pending startScan with PERMISSION_DENIED.
    assertEquals("PERMISSION_DENIED", started.errorCode);
  }

  @Test
  public void scanReportsBeaconsUntilStopped() throws Exception {
    // Location is granted before Dart exists, so startScan answers directly without a permission
    // request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
    Dart dart = new Dart();
    List<Object> devices = dart.listen(CHANNEL + "/devices");
    List<Object> eddystones = dart.listen(CHANNEL + "/eddystones");
    assertEquals("success null", dart.call(CHANNEL, "startScan", scanArguments("ns1", 0.5)).text);
    ProximityManager manager = newestScanning();
    assertEquals(500, manager.configuration().deviceUpdateCallbackInterval);
    // The namespace string becomes both the identifier and the namespace of the only Eddystone
    // filter.
    IEddystoneNamespace space = manager.spaces().eddystoneNamespaces.iterator().next();
    assertEquals("ns1", space.getIdentifier());
    assertEquals("ns1", space.getNamespace());

    // Each type is reported once as a profile and twice as an Eddystone. Only three eddystone
    // events arrive, so the ns2 sightings, which are not scanned for, produce none.
    for (int type : new int[] {1, 0, -1}) {
      ProximityManager.reportProfile(type, "tag" + type, "Tag", -60);
      ProximityManager.reportEddystone(type, "ns1", "instance", "AA:BB", -70);
      ProximityManager.reportEddystone(type, "ns2", "other", "CC:DD", -70);
    }
    assertEquals(List.of(1, 0, -1), types(devices));
    assertEquals(List.of(1, 0, -1), types(eddystones));
    // Device events carry type, uniqueId, name and rssi. Eddystone events carry type, namespaceId,
    // instanceId, id and rssi.
    assertEquals(Map.of("type", -1, "uniqueId", "tag-1", "name", "Tag", "rssi", -60), devices.get(2));
    assertEquals(Map.of("type", 0, "namespaceId", "ns1", "instanceId", "instance", "id", "AA:BB", "rssi", -70), eddystones.get(1));

    assertEquals("success null", dart.call(CHANNEL, "stopScan", null).text);
    // Stopping both ends the scan and leaves the manager disconnected.
    assertFalse(manager.isScanning());
    assertFalse(manager.isConnected());
  }

  @Test
  public void stateStreamSendsAdapterChangesWhileListened() throws Exception {
    Dart dart = new Dart();
    List<Object> states = dart.listen(CHANNEL + "/state");
    for (int state : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
      dart.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
    // idle delivers the queued broadcasts to the receiver before the stream is cancelled.
    Dart.idle();
    // After the cancel, the STATE_TURNING_ON broadcast adds nothing to the list.
    dart.messenger.cancel(CHANNEL + "/state", null);
    dart.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
    Dart.idle();
    // TURNING_OFF, OFF and ON arrive as 5, 6 and 4, the stream's own codes rather than Android's
    // 13, 10 and 12.
    assertEquals(List.of(5, 6, 4), states);
  }
}
