/*
 * Runs MainActivity under Robolectric against a Bluetooth adapter that has exactly one bonded
 * printer, then checks the screen text, the saved preferences, the bytes that reach the printer's
 * socket and the lines in print_jobs.log. setUp grants both Bluetooth permissions and bonds the
 * printer before each test, and the private helpers launch the activity, preload the saved printer
 * and read back results. Printing finishes asynchronously, so each test calls awaitPrint before it
 * reads the status or the bytes. The bytes are read from a socket built on the same device with
 * the serial-profile UUID that BluetoothPrinterManager uses.
 */
package pro.syleren.agent

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Bonds the test device and also serves as the expected saved value and the value shown on
     * screen.
     */
    private val mac = "00:11:22:33:44:55"
    private lateinit var printer: BluetoothDevice

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        printer = adapter.getRemoteDevice(mac)
        // The name matches what savePrinter stores, so both the dialog path and the preloaded path
        // show the same printer text.
        shadowOf(printer).setName("RPP02N")
        // Only one device is bonded, so item 0 in the chooser dialog is always this printer.
        shadowOf(adapter).setBondedDevices(setOf(printer))
    }

    @Test
    fun mainScreenShowsNoPrinterThenTheSavedOne() {
        // Preferences start empty, so no printer has been saved yet.
        var activity = launch(launcherIntent()).get()
        assertEquals("Impresora: No seleccionada", activity.text(R.id.tvPrinter))
        for (id in listOf(R.id.tvHint, R.id.btnSelectPrinter, R.id.btnTest)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id)!!.visibility)
        }
        savePrinter()
        activity = launch(launcherIntent()).get()
        assertEquals("Impresora: RPP02N ($mac)", activity.text(R.id.tvPrinter))
    }

    @Test
    fun choosingAPrinterSavesItAndShowsIt() {
        val activity = launch(launcherIntent()).get()
        activity.click(R.id.btnSelectPrinter)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking item 0 picks the only bonded printer, and the activity should save and show it
        // at once.
        shadowOf(dialog.listView).performItemClick(0)
        assertEquals("Impresora: RPP02N ($mac)", activity.text(R.id.tvPrinter))
        assertEquals(mac, prefs().getString("printer_mac", null))
    }

    @Test
    fun choosingAPrinterAsksForPermissionsAndNeedsAPairedOne() {
        // CONNECT stays granted but SCAN is denied, so the activity has to ask for permissions.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        var activity = launch(launcherIntent()).get()
        val askedAtLaunch = shadowOf(activity).lastRequestedPermission
        // The user answers the launch-time request first, as its dialog is modal.
        denyAskedPermissions(activity)
        activity.click(R.id.btnSelectPrinter)
        // A new request object proves that the click asked again, rather than the launch-time
        // request still being the latest one.
        assertNotSame(askedAtLaunch, shadowOf(activity).lastRequestedPermission)
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        // With permissions missing, no chooser dialog opens.
        assertNull(ShadowDialog.getLatestDialog())

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // After relaunching with both permissions granted but no bonded devices, the click shows a
        // toast and no dialog.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(emptySet())
        activity = launch(launcherIntent()).get()
        activity.click(R.id.btnSelectPrinter)
        assertEquals("No hay impresoras Bluetooth emparejadas", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun testTicketReachesThePrinterAndIsLogged() {
        savePrinter()
        val activity = launch(launcherIntent()).get()
        activity.click(R.id.btnTest)
        awaitPrint(activity)
        assertEquals("Estado: Impresion completada", activity.text(R.id.tvStatus))
        val bytes = received()
        // Only the first two ticket lines are fixed, so the rest of the ticket is not checked.
        assertTrue(String(bytes).startsWith("SYLEREN AGENT ANDROID\nImpresion de prueba OK\n"))
        // Lowercase hex of the SHA-256 digest of the bytes received, two characters per byte; for
        // example, 0x0a becomes "0a".
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The log entry holds a bracketed timestamp, the first 16 hex characters of that hash, and
        // a detail naming the source and the MAC.
        assertTrue(Regex("""\[\d{4}-\d\d-\d\d \d\d:\d\d:\d\d] status=ok hash=${hash.take(16)} detail=Test local -> $mac""")
            .matches(logLines().single()))
    }

    @Test
    fun printErrorsAreShownAndLogged() {
        // No printer saved: nothing is sent, and a link still closes the app.
        var controller = launch(linkIntent("sistemaxagent://print?data=SG9sYQ=="))
        assertEquals("Estado: Sin impresora seleccionada", controller.get().text(R.id.tvStatus))
        // Advancing the main looper by 900 ms lets the delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertTrue(controller.get().isFinishing)

        // A send that fails shows the failure's message.
        savePrinter()
        // Closing the socket before the send makes the app's write fail, and the status shows that
        // exception's message.
        socket().close()
        controller = launch(launcherIntent())
        controller.get().click(R.id.btnTest)
        awaitPrint(controller.get())
        assertEquals("Estado: Error de impresion: socket closed", controller.get().text(R.id.tvStatus))
        assertEquals(
            listOf("status=error detail=sin impresora seleccionada", "status=error detail=socket closed"),
            logLines().map { it.replace(Regex("""^\[.*] (status=\w+) hash=\w+ """), "$1 ") }
        )
    }

    @Test
    fun sistemaxagentLinkAtLaunchPrintsItsBytesAndCloses() {
        savePrinter()
        // Includes bytes above 0x7f, so the check compares raw bytes rather than text. NO_WRAP
        // keeps the encoded string free of line breaks.
        val payload = byteArrayOf(0x1b, 0x40, 0xfb.toByte(), 0xff.toByte(), 'O'.code.toByte(), 'K'.code.toByte(), 0x0a)
        val controller = launch(linkIntent("sistemaxagent://print?data=" + Base64.encodeToString(payload, Base64.NO_WRAP)))
        awaitPrint(controller.get())
        assertArrayEquals(payload, received())
        // Right after printing, the activity is still open; it closes only once the 900 ms have
        // passed.
        assertFalse(controller.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun urlSafeLinkWhileOpenPrintsItsOwnBytes() {
        savePrinter()
        val controller = launch(launcherIntent())
        // Delivers the link to the running activity. The data uses '-' and '_', the URL-safe
        // alphabet, which the app must accept.
        controller.newIntent(linkIntent("sistemaxagent://print?data=Pz8-Pj8_Pj4K"))
        awaitPrint(controller.get())
        assertEquals("Estado: Impresion completada", controller.get().text(R.id.tvStatus))
        assertEquals("??>>??>>\n", String(received()))
    }

    @Test
    fun badLinksShowPayloadInvalid() {
        savePrinter()
        // Covers a link without data, a wrong host, a one-character payload that cannot form a
        // Base64 group, and a rawbt link without the base64 marker.
        val links = listOf("sistemaxagent://print", "sistemaxagent://other?data=SG9sYQ==", "sistemaxagent://print?data=A", "rawbt:SG9sYQ==")
        for (link in links) {
            assertEquals(link, "Estado: Error: payload invalido", launch(linkIntent(link)).get().text(R.id.tvStatus))
        }
        // Each rejected link logs "-" in place of a hash.
        assertEquals(List(links.size) { "status=error hash=- detail=payload invalido" }, logLines().map { it.substringAfter("] ") })
        // No bytes reached the printer for any of these links.
        assertEquals(0, shadowOf(socket()).outputStreamSink.available())
    }

    @Test
    fun rawbtLinkPrintsTheDataAfterTheMarker() {
        savePrinter()
        // A rawbt data URI, where only the text after "base64," is the payload; '+' and '/' belong
        // to the standard alphabet.
        val controller = launch(linkIntent("rawbt:data:application/octet-stream;base64,+/8+Pz8K"))
        awaitPrint(controller.get())
        // The expected bytes come from java.util.Base64, not the android.util decoder.
        assertArrayEquals(java.util.Base64.getDecoder().decode("+/8+Pz8K"), received())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertTrue(controller.get().isFinishing)
    }

    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)

    private fun linkIntent(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)

    /**
     * setup() carries the activity through create, start, resume and the first layout.
     */
    private fun launch(intent: Intent): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun prefs() = app.getSharedPreferences("syleren_agent", Application.MODE_PRIVATE)

    /**
     * commit() writes synchronously, so an activity launched next reads the saved printer.
     */
    private fun savePrinter() = prefs().edit().putString("printer_name", "RPP02N").putString("printer_mac", mac).commit()

    private fun MainActivity.text(id: Int) = findViewById<android.widget.TextView>(id)!!.text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * Robolectric shows a permission request as an activity started for result; replying with the
     * names and a DENIED code for each of them feeds the denial back to MainActivity.
     */
    private fun denyAskedPermissions(activity: MainActivity) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        val perms = shadowOf(activity).lastRequestedPermission.requestedPermissions
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { PackageManager.PERMISSION_DENIED }))
    }

    /**
     * Polls every 10 ms and idles the main looper so that posted status updates run. It stops once
     * the status leaves "Imprimiendo..." or after 5 s; a timeout fails nothing here, but the
     * assertions that follow it do.
     */
    private fun awaitPrint(activity: MainActivity) {
        val deadline = System.currentTimeMillis() + 5000
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (activity.text(R.id.tvStatus) == "Estado: Imprimiendo..." && System.currentTimeMillis() < deadline)
    }

    /**
     * Uses the same UUID as BluetoothPrinterManager, so the shadow socket holds what the app
     * wrote.
     */
    private fun socket() = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /**
     * Reads every byte available now and consumes them from the sink.
     */
    private fun received(): ByteArray = shadowOf(socket()).outputStreamSink.let { it.readNBytes(it.available()) }

    /**
     * readLines throws if no job has been logged yet.
     */
    private fun logLines() = File(app.filesDir, "print_jobs.log").readLines()
}
