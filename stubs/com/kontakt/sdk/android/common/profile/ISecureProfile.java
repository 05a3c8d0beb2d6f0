// Stand-in for the Kontakt.io BLE SDK (not served; it drives beacons, a device): only what the plugin calls.
package com.kontakt.sdk.android.common.profile;

public interface ISecureProfile {
  String getUniqueId();

  String getName();

  int getRssi();
}
