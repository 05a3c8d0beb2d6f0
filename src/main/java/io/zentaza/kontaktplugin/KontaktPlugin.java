/*
 * Exposes Bluetooth adapter state and beacon scanning to Flutter through one method channel and
 * three event channels. startScan needs fine location permission; without it, the call and Result
 * are parked in pendingCall and pendingResult until onRequestPermissionsResult resumes or rejects
 * them. Each scan replaces any earlier ProximityManager, configures it from the call's uid and ktk
 * arguments, and answers the caller only once the SDK service is ready. Discovered, lost and
 * updated beacons are pushed to the devices and eddystones streams as maps whose type is 1, -1 or
 * 0. Adapter changes go to the state stream as BluetoothState codes.
 */
package io.zentaza.kontaktplugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.device.EddystoneNamespace;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleEddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleSecureProfileListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;
import com.kontakt.sdk.android.common.profile.ISecureProfile;

import io.flutter.Log;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KontaktPlugin implements MethodCallHandler, PluginRegistry.RequestPermissionsResultListener {
  private static final String NAME = "io.zentaza.kontakt";
  private static final String TAG = KontaktPlugin.class.getSimpleName();
  /**
   * Separates this plugin's location permission results from those of other listeners on the same
   * registrar.
   */
  private static final int REQUEST_CODE = 8765412;

  private PluginRegistry.Registrar registrar;

  private BluetoothAdapter adapter;
  private ProximityManager manager;

  /**
   * Set together with pendingCall when a permission dialog is shown and cleared together after its
   * result, so the two are both null or both set.
   */
  private MethodChannel.Result pendingResult;
  private MethodCall pendingCall;

  /**
   * Set by the event channels' onListen and cleared by onCancel; events are dropped while these
   * are null.
   */
  private EventChannel.EventSink deviceSink;
  private EventChannel.EventSink eddystoneSink;

  /** Plugin registration. */
  public static void registerWith(Registrar registrar) {
	// The SDK is initialised at registration, before startScan creates any ProximityManager.
	KontaktSDK.initialize("API-KEY").setDebugLoggingEnabled(false);
	// Only the permissions listener is added here; the constructor attaches the method and event
	// channel handlers itself.
	registrar.addRequestPermissionsResultListener(new KontaktPlugin(registrar));
  }

  private KontaktPlugin(final Registrar registrar) {
	this.registrar = registrar;

	final MethodChannel channel = new MethodChannel(registrar.messenger(), NAME);
	channel.setMethodCallHandler(this);

	final EventChannel deviceChannel = new EventChannel(registrar.messenger(), "io.zentaza.kontakt/devices");
	deviceChannel.setStreamHandler(createDeviceStreamHandler());

	final EventChannel eddystoneChannel = new EventChannel(registrar.messenger(), "io.zentaza.kontakt/eddystones");
	eddystoneChannel.setStreamHandler(createEddystoneStreamHandler());

	final EventChannel stateChannel = new EventChannel(registrar.messenger(), "io.zentaza.kontakt/state");
	stateChannel.setStreamHandler(createStateStreamHandler());

	// Needs an attached activity at registration. A missing Bluetooth service leaves adapter null,
	// so isAvailable reports false.
	final BluetoothManager bluetoothManager = (BluetoothManager) registrar.activity().getSystemService(Context.BLUETOOTH_SERVICE);
	this.adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
  }


  @Override
  public void onMethodCall(MethodCall call, Result result) {
	// Without an adapter, every method except isAvailable fails with bluetooth_unavailable, which
	// lets callers probe for support first.
	if (!isAvailable() && !"isAvailable".equals(call.method)) {
	  result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
	  return;
	}

	switch (call.method) {
	  case "isAvailable":
		result.success(isAvailable());
		break;
	  case "isOn":
		result.success(isEnabled());
		break;
	  case "state":
		// Sends the integer code, for example 4 for poweredOn.
		result.success(getState().value);
		break;
	  case "startScan":
		if (registrar.context() == null) {
		  Log.w(TAG, "Unable to detect current Activity or App Context.");
		  result.error("ERROR_MISSING_CONTEXT", "Unable to detect current Activity or Active Context.", null);
		  return;
		}

		// Only a parked startScan blocks here; a new call is rejected so it does not overwrite the
		// Result waiting on the dialog.
		if (this.pendingResult != null && this.pendingCall != null) {
		  result.error("REQUEST_IN_PROGRESS", "A permission request is pending", null);
		  return;
		}

		final boolean hasPermission = ContextCompat.checkSelfPermission(
          registrar.context(), Manifest.permission.ACCESS_FINE_LOCATION
		) == PackageManager.PERMISSION_GRANTED;

		// ACCESS_FINE_LOCATION is the only permission checked and requested.
		if (!hasPermission) {
		  this.pendingCall = call;
		  this.pendingResult = result;
		  ActivityCompat.requestPermissions(
			registrar.activity(),
			new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
			REQUEST_CODE
		  );
		} else {
		  startScan(call, result);
		}
		break;
	  case "stopScan":
		// Without an earlier startScan there is no manager to stop.
		if (manager != null) {
		  manager.stopScanning();
		  manager.disconnect();
		}
		result.success(null);
		break;
	  default:
		result.notImplemented();
		break;
	}
  }


  /**
   * Available means the device has a Bluetooth adapter, not that the adapter is on.
   */
  private boolean isAvailable() {
	return adapter != null;
  }

  private boolean isEnabled() {
	return isAvailable() && adapter.isEnabled();
  }

  /**
   * Maps the adapter's platform state to the plugin's codes. A SecurityException while reading it
   * is reported as unauthorized (2).
   */
  private BluetoothState getState() {
	try {
	  switch (adapter.getState()) {
		case BluetoothAdapter.STATE_OFF:
		  return BluetoothState.poweredOff;
		case BluetoothAdapter.STATE_ON:
		  return BluetoothState.poweredOn;
		case BluetoothAdapter.STATE_TURNING_OFF:
		  return BluetoothState.turningOff;
		case BluetoothAdapter.STATE_TURNING_ON:
		  return BluetoothState.turningOn;
		default:
		  return BluetoothState.unknown;
	  }
	} catch (SecurityException e) {
	  return BluetoothState.unauthorized;
	}
  }

  /**
   * Each stream gets its own receiver, registered on the activity when listening starts and
   * unregistered on cancel.
   */
  private EventChannel.StreamHandler createStateStreamHandler() {
	return new EventChannel.StreamHandler() {
	  private EventChannel.EventSink sink;

	  private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		  if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			// A missing extra reads as ERROR, which falls to the default branch and sends unknown
			// (0).
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

			switch(state) {
			  case BluetoothAdapter.STATE_ON:
				sink.success(BluetoothState.poweredOn.value);
				break;
			  case BluetoothAdapter.STATE_OFF:
				sink.success(BluetoothState.poweredOff.value);
				break;
			  case BluetoothAdapter.STATE_TURNING_OFF:
				sink.success(BluetoothState.turningOff.value);
				break;
			  case BluetoothAdapter.STATE_TURNING_ON:
				sink.success(BluetoothState.turningOn.value);
				break;
			  default:
				sink.success(BluetoothState.unknown.value);
				break;
			}
		  }
		}
	  };

	  @Override
	  public void onListen(Object o, EventChannel.EventSink sink) {
		this.sink = sink;
		final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registrar.activity().registerReceiver(receiver, filter);
	  }

	  @Override
	  public void onCancel(Object o) {
		this.sink = null;
		registrar.activity().unregisterReceiver(receiver);
	  }
	};
  }

  /**
   * Tears down any previous manager first, so only one scan runs and the old listeners stop
   * pushing events.
   */
  private void startScan(final MethodCall call, final Result result) {
	if (manager != null) {
	  if (manager.isScanning()) {
		manager.stopScanning();
	  }
	  if (manager.isConnected()) {
		manager.disconnect();
	  }
	  manager = null;
	}

	final HashMap<String, Object> uid = call.argument("uid");
	final HashMap<String, Object> ktk = call.argument("ktk");
	// The callback interval defaults to one second when no ktk interval is given.
	long ktkInterval = 1000;

	if (ktk != null) {
	  final Object interval = ktk.get("interval");

	  // The interval arrives in seconds as a Double, so 0.5 becomes 500 ms. An integer value fails
	  // the instanceof check and keeps the default.
	  if (interval instanceof Double) {
		ktkInterval = (long) ((Double) interval * 1000);
		Log.d(TAG, "Proximity manager device callback interval: " + ktkInterval + "ms");
	  }
	}

	ArrayList<IEddystoneNamespace> namespaces = new ArrayList<>();

	if (uid != null) {
	  final Object uidNamespaces = uid.get("namespaces");

	  // Each string serves as both the namespace identifier and the namespace, and non-string
	  // entries are skipped. With no namespaces, an empty list is set.
	  if (uidNamespaces instanceof ArrayList) {
	    for (Object object : (ArrayList) uidNamespaces) {
	  	if (object instanceof String) {
	  	  EddystoneNamespace.Builder builder = new EddystoneNamespace.Builder();
	      final String namespaceId = (String) object;
	      EddystoneNamespace namespace = builder.identifier(namespaceId).namespace(namespaceId).build();
	      namespaces.add(namespace);
	      Log.d(TAG, "Proximity manager set for Eddystone space " + namespace);
	  	}
	    }
	  }
	}

	// Builds the manager on the registrar context, configured for low-latency ranging with
	// monitoring and forced scans turned off.
	manager = ProximityManagerFactory.create(registrar.context());
	manager.configuration()
			.monitoringEnabled(false)
			.scanMode(ScanMode.LOW_LATENCY)
			.forceScanConfiguration(ForceScanConfiguration.DISABLED)
			.activityCheckConfiguration(ActivityCheckConfiguration.DEFAULT)
			.scanPeriod(ScanPeriod.RANGING)
			.deviceUpdateCallbackInterval(ktkInterval);
	  manager.setSecureProfileListener(createDeviceListener());
	  manager.setEddystoneListener(createEddystoneListener());
	  manager.spaces().eddystoneNamespaces(namespaces);
	  // Scanning starts, and the Flutter caller is answered, only in the service-ready callback,
	  // so the Result stays open until the SDK connects.
	  manager.connect(new OnServiceReadyListener() {

		@Override
		public void onServiceReady() {
		  manager.startScanning();
		  result.success(null);
		  Log.d(TAG, "Proximity manager started scanning.");
		}
	  });
  }


  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	// Results for other request codes return false so they reach other listeners.
	if (requestCode == REQUEST_CODE) {
	  if (this.pendingCall == null || this.pendingResult == null) {
		Log.i(TAG, "Grants handling skipped (no pending Flutter Result)");
		return false;
	  }

	  // Only the first entry is checked, because exactly one permission was requested. An empty
	  // array counts as denied.
	  final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

	  if (granted) {
	    startScan(this.pendingCall, this.pendingResult);
	  } else {
	    this.pendingResult.error("PERMISSION_DENIED", "Location permission denied", null);
	  }

	  // Cleared after either branch so a new startScan is accepted. startScan keeps its own
	  // reference to the Result for the service-ready callback.
	  this.pendingCall = null;
	  this.pendingResult = null;
	  return true;
	}

	return false;
  }


  /**
   * A type of 1 means discovered, -1 lost and 0 updated. The event is dropped when nothing is
   * listening.
   */
  private void sendEddystone(final int type, final IEddystoneDevice device) {
	if (eddystoneSink == null) {
	  return;
	}
	// The anonymous HashMap subclass fills itself in an instance initialiser; the channel still
	// receives it as a Map.
	final HashMap<String, Object> data = new HashMap<String, Object>() {
	  {
		put("type", type);
		put("namespaceId", device.getNamespace());
		put("instanceId", device.getInstanceId());
		put("id", device.getAddress());
		put("rssi", device.getRssi());
	  }
	};
	eddystoneSink.success(data);
  }

  private EventChannel.StreamHandler createEddystoneStreamHandler() {
	return new EventChannel.StreamHandler() {

	  @Override
	  public void onListen(Object o, EventChannel.EventSink sink) {
		eddystoneSink = sink;
	  }

	  @Override
      public void onCancel(Object o) {
		eddystoneSink = null;
	  }
	};
  }

  private EddystoneListener createEddystoneListener() {
	return new SimpleEddystoneListener() {
	  @Override
	  public void onEddystoneDiscovered(IEddystoneDevice device, IEddystoneNamespace namespace) {
		sendEddystone(1, device);
	  }

	  @Override
	  public void onEddystoneLost(IEddystoneDevice device, IEddystoneNamespace namespace) {
		sendEddystone(-1, device);
	  }

	  @Override
	  public void onEddystonesUpdated(List<IEddystoneDevice> devices, IEddystoneNamespace namespace) {
		// An update sends one event per device, each with type 0, so a batch of three devices
		// gives three events.
		for (IEddystoneDevice device : devices) {
		  sendEddystone(0, device);
		}
	  }
	};
  }


  private SimpleSecureProfileListener createDeviceListener() {
	return new SimpleSecureProfileListener() {
	  @Override
	  public void onProfileDiscovered(ISecureProfile device) {
        // Each callback checks deviceSink here because sendDevice does not check it itself.
        if (deviceSink != null) {
		  sendDevice(1, device);
		}
	  }

	  @Override
	  public void onProfileLost(ISecureProfile device) {
		if (deviceSink != null) {
		  sendDevice(-1, device);
		}
	  }

	  @Override
	  public void onProfilesUpdated(List<ISecureProfile> devices) {
		if (deviceSink != null) {
		  for (ISecureProfile device : devices) {
			sendDevice(0, device);
		  }
		}
	  }
	};
  }

  private EventChannel.StreamHandler createDeviceStreamHandler() {
	return new EventChannel.StreamHandler() {

	  @Override
	  public void onListen(Object o, EventChannel.EventSink sink) {
		deviceSink = sink;
	  }

	  @Override
	  public void onCancel(Object o) {
        deviceSink = null;
      }
	};
  }

  /**
   * Callers must make sure deviceSink is set, because this method calls it directly.
   */
  private void sendDevice(final int type, final ISecureProfile device) {
	final HashMap<String, Object> data = new HashMap<String, Object>() {
	  {
		put("type", type);
		put("uniqueId", device.getUniqueId());
		put("name", device.getName());
		put("rssi", device.getRssi());
	  }
	};
	deviceSink.success(data);
  }
}
