// Stand-in for the Kontakt.io BLE SDK (not served; it drives beacons, a device): only what the plugin calls.
package com.kontakt.sdk.android.common.profile;

public interface IEddystoneDevice {
  String getNamespace();

  String getInstanceId();

  String getAddress();

  int getRssi();
}
