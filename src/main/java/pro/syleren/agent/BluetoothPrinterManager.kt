package pro.syleren.agent

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.UUID

/** Prints raw bytes to a paired Bluetooth receipt printer over the Serial Port Profile. */
@SuppressLint("MissingPermission")
class BluetoothPrinterManager(context: Context) {
    /**
     * Null on a device without Bluetooth; print then fails with "Bluetooth no disponible".
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter

    // Empty when the paired devices can't be read, as without BLUETOOTH_CONNECT from Android 12.
    fun listPairedPrinters(): List<BluetoothDevice> = runCatching { adapter?.bondedDevices }.getOrNull().orEmpty().toList()

    /**
     * Never throws: a missing adapter, a malformed MAC or a failed connect or write becomes a
     * failed Result.
     */
    fun print(mac: String, payload: ByteArray): Result<Unit> = runCatching {
        val device = adapter?.getRemoteDevice(mac) ?: error("Bluetooth no disponible")
        // use closes the socket even when connect or write throws.
        device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
            socket.connect()
            socket.outputStream.write(payload)
            socket.outputStream.flush()
        }
    }

    private companion object {
        /**
         * The tests read the printed bytes from a socket made with this same UUID.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
