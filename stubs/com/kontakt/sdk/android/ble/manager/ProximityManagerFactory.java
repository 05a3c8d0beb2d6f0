// Stand-in for the Kontakt.io BLE SDK (not served; it drives beacons, a device): only what the plugin calls.
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

public final class ProximityManagerFactory {
  /**
   * The context is ignored in this stub; the SDK's factory builds its manager on it.
   */
  public static ProximityManager create(Context context) {
    return new ProximityManager();
  }
}
