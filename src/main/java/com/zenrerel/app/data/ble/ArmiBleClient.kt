/*
 * Drives BLE provisioning of a device: a scan keeps advertisements whose name starts with ARMI or
 * that advertise SVC, connect opens GATT, and service discovery caches the three characteristics
 * before subscribing to status notifications and reading the info characteristic. sendCfg then
 * streams UTF-8 text to the config characteristic in chunks, each later chunk sent only from the
 * write callback, with cfgBytes, cfgIndex and mtu as shared state. Every outcome reaches the
 * caller through the listener. Calls must follow connect, then discovery, then sendCfg, since
 * writes need gatt and chCfg set, and closeGatt clears all of them.
 */
package com.zenrerel.app.data.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID

/**
 * ARMI BLE 配网客户端：扫描目标设备 → 连接 GATT → 读配网信息(AB11) →
 * 订阅状态(AB13) → 写 Wi-Fi/密钥配置(AB12，自动分包+逐包等待写入回调)。
 *
 * 对外用 ArmiBleListener 回报。
 */
class ArmiBleClient(private val ctx: Context, private val listener: ArmiBleListener) {

    /**
     * UUIDs matched during scan and discovery; CCCD is the descriptor written to switch on
     * notifications.
     */
    companion object {
        val SVC: UUID = UUID.fromString("0000AB10-0000-1000-8000-00805F9B34FB")
        val CH_INFO: UUID = UUID.fromString("0000AB11-0000-1000-8000-00805F9B34FB") // R
        val CH_CFG: UUID = UUID.fromString("0000AB12-0000-1000-8000-00805F9B34FB") // W
        val CH_ST: UUID = UUID.fromString("0000AB13-0000-1000-8000-00805F9B34FB") // N
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Null without a Bluetooth service, so every call below goes through safe calls and reports
     * errors instead of throwing.
     */
    private val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter = manager?.adapter
    private fun scanner() = adapter?.bluetoothLeScanner

    fun isAvailable(): Boolean = adapter?.isEnabled == true

    // ---------------- 扫描 ----------------

    fun startScan(serviceFilter: Boolean) {
        // Without a scanner the error is reported and no scan starts.
        val sc = scanner() ?: run { listener.onError("蓝牙不可用"); return }
        // A null filter list scans everything; onScanResult still drops devices that match neither
        // the name prefix nor SVC.
        val filters = if (serviceFilter)
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SVC)).build()) else null
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try { sc.startScan(filters, settings, scanCallback) }
        catch (e: Exception) { listener.onError(e.message ?: "启动扫描失败") }
    }

    fun stopScan() {
        try { scanner()?.stopScan(scanCallback) } catch (_: Exception) {}
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val rec = result.scanRecord
            val dev = result.device
            // Name falls back from the device to the scan record, then to empty, so a nameless
            // device passes only by advertising SVC.
            val name = dev?.name ?: rec?.deviceName ?: ""
            val hasSvc = rec?.serviceUuids?.any { it.uuid == SVC } == true
            // The prefix check ignores case, so armi-01 passes as well as ARMI-01.
            if (!name.startsWith("ARMI", true) && !hasSvc) return // 非配网设备，过滤
            val rssi = result.rssi
            // Example buckets: -55 dBm gets the first label, -70 the second, -80 the third;
            // exactly -60 and -75 fall to the weaker bucket.
            val near = when {
                rssi > -60 -> "就在旁边"
                rssi > -75 -> "很近"
                else -> "附近"
            }
            listener.onScanned(BleDevice(result.device.address, name, rssi, near))
        }

        override fun onScanFailed(errorCode: Int) {
            listener.onError("扫描启动失败（码 $errorCode），请确认蓝牙已开启")
        }
    }

    // ---------------- 连接 ----------------

    private var gatt: BluetoothGatt? = null
    private var svc: BluetoothGattService? = null
    private var chInfo: BluetoothGattCharacteristic? = null
    private var chCfg: BluetoothGattCharacteristic? = null
    private var chSt: BluetoothGattCharacteristic? = null

    fun connect(address: String) {
        val dev = adapter?.getRemoteDevice(address) ?: run {
            listener.onError("找不到设备"); return
        }
        // Returns at once; progress arrives in gattCallback, and autoConnect false makes this a
        // direct attempt rather than a background reconnect.
        gatt = dev.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // Discovery starts only after connection, and its result drives
                // onServicesDiscovered.
                BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                // Gatt is closed and its characteristics cleared before the listener hears of it,
                // so a later sendCfg reports the lost connection.
                BluetoothProfile.STATE_DISCONNECTED -> { closeGatt(); listener.onDisconnected() }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val s = g.services.firstOrNull { it.uuid == SVC }
            if (s == null) { listener.onError("这台设备的蓝牙服务不完整，请确认固件已升级到支持蓝牙配网的版本"); return }
            svc = s
            chInfo = s.characteristics.firstOrNull { it.uuid == CH_INFO }
            chCfg = s.characteristics.firstOrNull { it.uuid == CH_CFG }
            chSt = s.characteristics.firstOrNull { it.uuid == CH_ST }
            // All three characteristics must exist before onConnected fires; otherwise the
            // listener gets the same error as for a missing service.
            if (chInfo == null || chCfg == null || chSt == null) {
                listener.onError("这台设备的蓝牙服务不完整，请确认固件已升级到支持蓝牙配网的版本"); return
            }
            listener.onConnected()
            subscribeStatus(g)
            readInfo(g)
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int
        ) {
            if (ch.uuid == CH_INFO) parseInfo(ch.value)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            when (ch.uuid) {
                CH_INFO -> parseInfo(ch.value)
                CH_ST -> {
                    // A null value becomes empty, and notifications that trim to nothing are
                    // dropped.
                    val st = String(ch.value ?: ByteArray(0), Charsets.UTF_8).trim()
                    if (st.isNotEmpty()) listener.onStatus(st)
                }
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int
        ) {
            // Only config writes drive the chunk loop.
            if (ch.uuid != CH_CFG) return
            // On failure cfgIndex stays put, so after mtu drops to 20 the same chunk is resent at
            // 20 bytes; a failure at 20 goes to the listener.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Advances by the chunk just written, so an mtu change in between skips no bytes.
                // Example: 400 bytes at mtu 180 go as 177, 177 and 46; after the third write
                // cfgIndex is 400, so onCfgSent fires.
                cfgIndex += chunkLen
                if (cfgIndex >= cfgBytes.size) { listener.onCfgSent() } else writeNextChunk(g)
            } else {
                // 写入失败：手机 MTU 过大时降级重试一次
                if (mtu > 20) { mtu = 20; writeNextChunk(g) }
                else listener.onError("写入失败，请断开重连后再试")
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            // The accepted MTU is clamped to 20..185, keeping chunk size between 20 and 182.
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu.coerceIn(20, 185)
        }
    }

    private fun subscribeStatus(g: BluetoothGatt) {
        // Returns silently if discovery has not filled chSt.
        val ch = chSt ?: return
        g.setCharacteristicNotification(ch, true)
        // Without the descriptor only the local notification flag is set.
        val d = ch.getDescriptor(CCCD)
        if (d != null) {
            d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(d)
        }
    }

    private fun readInfo(g: BluetoothGatt) {
        chInfo?.let { g.readCharacteristic(it) }
    }

    /**
     * Does nothing while disconnected.
     */
    fun retryReadInfo() {
        gatt?.let { readInfo(it) }
    }

    private fun parseInfo(raw: ByteArray?) {
        val s = String(raw ?: ByteArray(0), Charsets.UTF_8).trim().trimEnd('\n').trim()
        val p = s.split("|")
        // 以 "|" 分段；至少 5 段且首段为 ARMI 才回报，第 6 段可选
        if (p.size >= 5 && p[0] == "ARMI") {
            // The second segment is never used: ARMI|x|a|b|c yields ProvisionInfo with a, b, c and
            // an empty fourth value.
            listener.onInfo(ProvisionInfo(p[2], p[3], p[4], p.getOrElse(5) { "" }))
        }
    }

    // ---------------- 配置写入（分包 + 逐包等待写入回调）----------------

    private var cfgBytes = ByteArray(0)
    /**
     * Offset of the next unsent byte in cfgBytes; reset by sendCfg.
     */
    private var cfgIndex = 0
    /** Length of the chunk last handed to writeCharacteristic. */
    private var chunkLen = 0
    /**
     * Until onMtuChanged arrives, chunks are sized from this value, giving 177 bytes.
     */
    private var mtu = 180

    fun sendCfg(text: String) {
        val g = gatt ?: run { listener.onError("连接已断开"); return }
        // A new send replaces the buffer and offset of any unfinished one.
        cfgBytes = text.toByteArray(Charsets.UTF_8)
        cfgIndex = 0
        // requestMtu answers later in onMtuChanged, so the first chunk below still uses the
        // current mtu and later chunks pick up the new one.
        g.requestMtu(185)
        writeNextChunk(g)
    }

    /**
     * Three bytes go to the ATT header: mtu 185 gives 182, mtu 20 gives 17, which is raised to 20.
     */
    private fun currentChunkSize(): Int = (mtu - 3).coerceIn(20, 182)

    private fun writeNextChunk(g: BluetoothGatt) {
        val ch = chCfg ?: return
        val size = currentChunkSize()
        // The last chunk is cut at the buffer end; empty text sends one empty chunk, after which
        // the callback reports onCfgSent.
        val end = (cfgIndex + size).coerceAtMost(cfgBytes.size)
        val chunk = cfgBytes.copyOfRange(cfgIndex, end)
        chunkLen = chunk.size
        ch.value = chunk
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE // 无响应写入，下一包等 onCharacteristicWrite
        g.writeCharacteristic(ch)
    }

    // ---------------- 资源释放 ----------------

    fun close() {
        // Either step may run with nothing active, since both guard against null.
        stopScan()
        closeGatt()
    }

    private fun closeGatt() {
        try { gatt?.close() } catch (_: Exception) {}
        // With these cleared, sendCfg reports an error and retryReadInfo and chunk writes do
        // nothing until the next connect.
        gatt = null; svc = null; chInfo = null; chCfg = null; chSt = null
    }
}
