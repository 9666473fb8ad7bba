/*
 * Stand-in for an ARMI board waiting for BLE provisioning; not the real device or its firmware.
 * It lives on Robolectric's Bluetooth shadows: powerOn() switches the adapter on and advertises
 * service AB10 under the serial's name; a GATT connection is answered with AB11 (read:
 * "ARMI|1|serial|pair code|nonce|firmware"), AB12 (config written in chunks, each acknowledged) and
 * AB13 (status notifications). A config line "CFG|nonce|base64(ssid)|base64(password)" with this
 * board's nonce is answered "1" (received) then "3" (on Wi-Fi); any other line gets "9".
 */
package device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID

class ArmiBleDevice(
    val serial: String = "ARMI-0001",
    val pairCode: String = "PAIR-0001",
    val nonce: String = "NONCE-0001",
    val address: String = "A4:C1:38:00:00:01",
) {
    /** The Wi-Fi name and password of the last accepted config line. */
    var wifi: Pair<String, String>? = null
        private set

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805F9B34FB")

    fun powerOn(ctx: Context) {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val dev = adapter.getRemoteDevice(address)
        shadowOf(dev).setName(serial)
        shadowOf(dev).setGattConnectionInterceptor { gatt -> accept(gatt) }
        // Advertising data: flags, the complete 16-bit service list (AB10), the complete local name.
        val name = serial.toByteArray()
        val adv = byteArrayOf(2, 1, 6, 3, 3, 0x10, 0xAB.toByte(), (name.size + 1).toByte(), 9) + name
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(dev, ScanRecord.parseFromBytes(adv), -48, SystemClock.elapsedRealtimeNanos()))
    }

    private fun accept(gatt: BluetoothGatt) {
        val info = BluetoothGattCharacteristic(uuid("AB11"), BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ)
        info.value = "ARMI|1|$serial|$pairCode|$nonce|1.0.0\n".toByteArray()
        val cfg = BluetoothGattCharacteristic(uuid("AB12"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val st = BluetoothGattCharacteristic(uuid("AB13"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        st.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        val svc = BluetoothGattService(uuid("AB10"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        listOf(info, cfg, st).forEach { svc.addCharacteristic(it) }

        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        shadow.addDiscoverableService(svc)
        shadow.allowCharacteristicNotification(st)
        val app = shadow.gattCallback
        val line = ByteArrayOutputStream()
        fun notify(status: String) { st.value = status.toByteArray(); app.onCharacteristicChanged(gatt, st, st.value) }
        // The device's side of the link: every event still reaches the app's callback, and the
        // config chunks are gathered here until the line ends.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(g, ch, value, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                if (ch.uuid == cfg.uuid && status == BluetoothGatt.GATT_SUCCESS) line.write(ch.value)
                app.onCharacteristicWrite(g, ch, status)
                val text = line.toString(Charsets.UTF_8.name())
                if (!text.endsWith("\n")) return
                line.reset()
                val p = text.trimEnd('\n').split("|")
                if (p.size == 4 && p[0] == "CFG" && p[1] == nonce) {
                    wifi = String(Base64.decode(p[2], Base64.NO_WRAP)) to String(Base64.decode(p[3], Base64.NO_WRAP))
                    notify("1"); notify("3")
                } else notify("9")
            }
        })
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
    }
}
