// Stand-in for the Kontakt.io BLE SDK (not served; it drives beacons, a device): only what the plugin calls.
package com.kontakt.sdk.android.ble.manager;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.SecureProfileListener;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;
import com.kontakt.sdk.android.common.profile.ISecureProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the configuration, spaces and listeners that it is given; the service is ready as soon as
 * it connects. A run plays the beacons with reportProfile and reportEddystone, which reach the
 * managers in SCANNING (newest last).
 */
public class ProximityManager {
  public static final List<ProximityManager> SCANNING = new ArrayList<>();

  private final Configuration configuration = new Configuration();
  private final Spaces spaces = new Spaces();
  private SecureProfileListener secureProfileListener;
  private EddystoneListener eddystoneListener;
  private boolean connected;

  public Configuration configuration() {
    return configuration;
  }

  public Spaces spaces() {
    return spaces;
  }

  public void setSecureProfileListener(SecureProfileListener listener) {
    secureProfileListener = listener;
  }

  public void setEddystoneListener(EddystoneListener listener) {
    eddystoneListener = listener;
  }

  /**
   * connect calls onServiceReady at once here, before it returns; the Kontakt SDK calls it later,
   * once its scan service is bound.
   */
  public void connect(OnServiceReadyListener listener) {
    connected = true;
    listener.onServiceReady();
  }

  public void startScanning() {
    if (connected && !isScanning()) {
      SCANNING.add(this);
    }
  }

  public void stopScanning() {
    SCANNING.remove(this);
  }

  public void disconnect() {
    stopScanning();
    connected = false;
  }

  public boolean isScanning() {
    return SCANNING.contains(this);
  }

  public boolean isConnected() {
    return connected;
  }

  /** A secure profile found (type 1), updated (0) or lost (-1). */
  public static void reportProfile(int type, String uniqueId, String name, int rssi) {
    Beacon profile = new Beacon(uniqueId, name, null, null, rssi);
    for (ProximityManager manager : new ArrayList<>(SCANNING)) {
      SecureProfileListener listener = manager.secureProfileListener;
      if (listener == null) {
        continue;
      }
      if (type > 0) {
        listener.onProfileDiscovered(profile);
      } else if (type < 0) {
        listener.onProfileLost(profile);
      } else {
        listener.onProfilesUpdated(Collections.singletonList(profile));
      }
    }
  }

  /** An Eddystone found (type 1), updated (0) or lost (-1); only managers watching its namespace hear it. */
  public static void reportEddystone(int type, String namespace, String instanceId, String address, int rssi) {
    Beacon eddystone = new Beacon(address, null, namespace, instanceId, rssi);
    for (ProximityManager manager : new ArrayList<>(SCANNING)) {
      EddystoneListener listener = manager.eddystoneListener;
      for (IEddystoneNamespace space : manager.spaces.eddystoneNamespaces) {
        if (listener == null || !space.getNamespace().equals(namespace)) {
          continue;
        }
        if (type > 0) {
          listener.onEddystoneDiscovered(eddystone, space);
        } else if (type < 0) {
          listener.onEddystoneLost(eddystone, space);
        } else {
          listener.onEddystonesUpdated(Collections.singletonList(eddystone), space);
        }
      }
    }
  }

  public static class Configuration {
    public boolean monitoringEnabled = true;
    public ScanMode scanMode;
    public ForceScanConfiguration forceScanConfiguration;
    public ActivityCheckConfiguration activityCheckConfiguration;
    public ScanPeriod scanPeriod;
    public long deviceUpdateCallbackInterval;

    public Configuration monitoringEnabled(boolean enabled) {
      monitoringEnabled = enabled;
      return this;
    }

    public Configuration scanMode(ScanMode mode) {
      scanMode = mode;
      return this;
    }

    public Configuration forceScanConfiguration(ForceScanConfiguration configuration) {
      forceScanConfiguration = configuration;
      return this;
    }

    public Configuration activityCheckConfiguration(ActivityCheckConfiguration configuration) {
      activityCheckConfiguration = configuration;
      return this;
    }

    public Configuration scanPeriod(ScanPeriod period) {
      scanPeriod = period;
      return this;
    }

    public Configuration deviceUpdateCallbackInterval(long milliseconds) {
      deviceUpdateCallbackInterval = milliseconds;
      return this;
    }
  }

  public static class Spaces {
    public Collection<IEddystoneNamespace> eddystoneNamespaces = Collections.emptyList();

    public Spaces eddystoneNamespaces(Collection<IEddystoneNamespace> namespaces) {
      eddystoneNamespaces = new ArrayList<>(namespaces);
      return this;
    }
  }

  private static final class Beacon implements ISecureProfile, IEddystoneDevice {
    private final String id;
    private final String name;
    private final String namespace;
    private final String instanceId;
    private final int rssi;

    Beacon(String id, String name, String namespace, String instanceId, int rssi) {
      this.id = id;
      this.name = name;
      this.namespace = namespace;
      this.instanceId = instanceId;
      this.rssi = rssi;
    }

    @Override
    public String getUniqueId() {
      return id;
    }

    @Override
    public String getAddress() {
      return id;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getNamespace() {
      return namespace;
    }

    @Override
    public String getInstanceId() {
      return instanceId;
    }

    @Override
    public int getRssi() {
      return rssi;
    }
  }
}
