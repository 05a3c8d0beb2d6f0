// Stand-in for the Kontakt.io BLE SDK (not served; it drives beacons, a device): only what the plugin calls.
package com.kontakt.sdk.android.common;

public final class KontaktSDK {
  /**
   * The key is dropped and setDebugLoggingEnabled changes nothing in this stub, while the SDK
   * keeps the key for its instance and switches its logging.
   */
  public static KontaktSDK initialize(String apiKey) {
    return new KontaktSDK();
  }

  public KontaktSDK setDebugLoggingEnabled(boolean enabled) {
    return this;
  }
}
