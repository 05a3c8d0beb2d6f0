/*
 * Bluetooth adapter states, each with a fixed integer code that is sent to Flutter as value.
 */
package io.zentaza.kontaktplugin;

enum BluetoothState {
    unknown(0), unsupported(1), unauthorized(2), turningOn(3), poweredOn(4), turningOff(5), poweredOff(6);

    int value;
    BluetoothState(int value) {
        this.value = value;
    }
}
