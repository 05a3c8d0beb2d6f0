// Stand-in for the Kontakt.io BLE SDK (not served; it drives beacons, a device): only what the plugin calls.
package com.kontakt.sdk.android.ble.configuration;

public enum ScanPeriod { RANGING }
