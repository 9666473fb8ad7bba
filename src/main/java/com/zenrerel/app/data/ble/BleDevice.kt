/*
 * Scan result passed to the listener; near labels signal strength.
 */
package com.zenrerel.app.data.ble

data class BleDevice(
    val address: String,
    val name: String,
    val rssi: Int,
    val near: String
)
