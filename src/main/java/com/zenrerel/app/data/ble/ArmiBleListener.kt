/*
 * Receives every client result: scans, connection, info, status, sent configuration, errors,
 * disconnects.
 */
package com.zenrerel.app.data.ble

/** BLE 配网客户端回调 */
interface ArmiBleListener {
    fun onScanned(dev: BleDevice)
    fun onConnected()
    fun onInfo(info: ProvisionInfo)
    fun onStatus(status: String)
    fun onCfgSent()
    fun onError(msg: String)
    fun onDisconnected()
}
