package pro.syleren.agent

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.UUID

/**
 * Starts the app as Android would, on a device (Robolectric's shadows) with one paired printer:
 * opens MainActivity from the launcher, chooses the printer in the app's dialog, then hands it the
 * link given as -Dlink (a VIEW intent while the app is open) or taps the test-ticket button.
 * Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // -Dprinter.mac and -Dprinter.name override the default paired printer.
        val printer = adapter.getRemoteDevice(System.getProperty("printer.mac", "00:11:22:33:44:55"))
        shadowOf(printer).setName(System.getProperty("printer.name", "RPP02N"))
        shadowOf(adapter).setBondedDevices(setOf(printer))

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val activity = controller.get()
        activity.findViewById<TextView>(R.id.btnSelectPrinter)!!.performClick()
        // Row 0 is the only paired printer, so it becomes the saved one.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        val link = System.getProperty("link")
        // An unset or empty -Dlink taps the test-ticket button instead.
        if (link.isNullOrEmpty()) {
            activity.findViewById<TextView>(R.id.btnTest)!!.performClick()
        } else {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))
        }
        val status = activity.findViewById<TextView>(R.id.tvStatus)!!
        // After 10 s the screen is printed anyway, possibly still showing "Imprimiendo...".
        val deadline = System.currentTimeMillis() + 10_000
        while (status.text == "Estado: Imprimiendo..." && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }

        println("== Screen")
        for (id in listOf(R.id.tvPrinter, R.id.tvStatus, R.id.tvHint, R.id.btnSelectPrinter, R.id.btnTest)) {
            println(activity.findViewById<TextView>(id)!!.text)
        }
        // Same UUID as BluetoothPrinterManager, so this sink holds the bytes the app sent.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        val bytes = sink.readNBytes(sink.available())
        println("== Printer received ${bytes.size} bytes")
        // Hex first, as the payload may hold non-printable bytes.
        println(bytes.joinToString(" ") { "%02x".format(it) })
        print(String(bytes))
        println("== files/print_jobs.log")
        // The log is absent when no job was recorded, so an empty string is printed then.
        print(File(app.filesDir, "print_jobs.log").takeIf { it.exists() }?.readText().orEmpty())
    }
}
