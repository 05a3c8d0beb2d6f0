// Stand-in for the Kontakt.io BLE SDK (not served; it drives beacons, a device): only what the plugin calls.
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.ISecureProfile;

import java.util.List;

public interface SecureProfileListener {
  void onProfileDiscovered(ISecureProfile profile);

  void onProfilesUpdated(List<ISecureProfile> profiles);

  void onProfileLost(ISecureProfile profile);
}
