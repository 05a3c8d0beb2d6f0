// Stand-in for the Kontakt.io BLE SDK (not served; it drives beacons, a device): only what the plugin calls.
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.List;

public abstract class SimpleEddystoneListener implements EddystoneListener {
  @Override
  public void onEddystoneDiscovered(IEddystoneDevice eddystone, IEddystoneNamespace namespace) {
  }

  @Override
  public void onEddystonesUpdated(List<IEddystoneDevice> eddystones, IEddystoneNamespace namespace) {
  }

  @Override
  public void onEddystoneLost(IEddystoneDevice eddystone, IEddystoneNamespace namespace) {
  }
}
