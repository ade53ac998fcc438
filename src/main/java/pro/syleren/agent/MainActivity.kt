/*
 * Takes print jobs from a test button or from deep links, decodes their Base64 payload and sends
 * the raw bytes to a paired Bluetooth printer. The chosen printer's name and MAC are kept in
 * shared preferences, and printPayload reads the MAC again for every job. Deep links from both
 * onCreate and onNewIntent go through ensurePermissionsAndRun, which on Android 12 and later may
 * hold the work in pendingAction until the permission result arrives. Each outcome goes to the
 * status label, a toast and PrintJobLogger, and deep-link jobs then close the activity.
 */
package pro.syleren.agent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.syleren.agent.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Holds printer_name and printer_mac; lazy, so the file is only opened on first use, after the
     * activity has a context.
     */
    private val prefs by lazy { getSharedPreferences("syleren_agent", MODE_PRIVATE) }
    /**
     * Created in onCreate; reading it earlier throws.
     */
    lateinit var printerManager: BluetoothPrinterManager

    /**
     * Only one deferred action is kept, so a second request before the permission result replaces
     * the first.
     */
    private var pendingAction: () -> Unit = {}

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        refreshPrinterLabel()
        // Runs the action that asked for the permissions whether or not they were granted, so a
        // deep link still gets handled and reports any print failure.
        pendingAction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        printerManager = BluetoothPrinterManager(this)

        binding.btnSelectPrinter.setOnClickListener { selectPrinter() }
        binding.btnTest.setOnClickListener { printTestTicket() }

        refreshPrinterLabel()
        // Handles the link that cold-started the activity; a launch without data does nothing.
        ensurePermissionsAndRun {
            handleIntentPrint(intent?.data)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this link, not the one that
        // started the activity.
        setIntent(intent)
        ensurePermissionsAndRun {
            handleIntentPrint(intent.data)
        }
    }

    private fun ensurePermissionsAndRun(onGranted: () -> Unit) {
        // Before Android 12 these Bluetooth runtime permissions do not exist, so the action runs
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            onGranted()
            return
        }

        val perms = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        )

        val missing = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            onGranted()
        } else {
            // Requests the full set, not only the missing ones; permissionLauncher's callback then
            // runs onGranted.
            pendingAction = onGranted
            permissionLauncher.launch(perms)
        }
    }

    private fun selectPrinter() {
        ensurePermissionsAndRun {
            val printers = printerManager.listPairedPrinters()
            if (printers.isEmpty()) {
                Toast.makeText(this, "No hay impresoras Bluetooth emparejadas", Toast.LENGTH_LONG).show()
                // Leaves only the lambda; no dialog is shown when nothing is paired.
                return@ensurePermissionsAndRun
            }

            val labels = printers.map { "${it.name} (${it.address})" }.toTypedArray()
            AlertDialog.Builder(this)
                .setTitle("Seleccionar impresora")
                .setItems(labels) { _, which ->
                    val printer = printers[which]
                    // apply writes in the background, but refreshPrinterLabel reads the in-memory
                    // values, so it already sees the new printer.
                    prefs.edit()
                        .putString("printer_name", printer.name)
                        .putString("printer_mac", printer.address)
                        .apply()
                    refreshPrinterLabel()
                    status("Impresora seleccionada: ${printer.name}")
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    private fun printTestTicket() {
        val receipt = buildString {
            append("SYLEREN AGENT ANDROID\n")
            append("Impresion de prueba OK\n")
            append("-----------------------------\n")
            // Locale.US keeps the date digits ASCII whatever the device locale is.
            append("Fecha: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}\n")
            append("\n\n\n")
        }.toByteArray(Charsets.UTF_8)

        printPayload(receipt, "Test local")
    }

    private fun handleIntentPrint(uri: Uri?) {
        // A plain launch without a URI is not logged.
        if (uri == null) return
        val payload = decodePayload(uri)
        if (payload == null) {
            status("Error: payload invalido")
            PrintJobLogger.log(this, "error", "payload invalido", null)
            return
        }
        // Only deep-link jobs close the activity afterwards.
        printPayload(payload, "DeepLink ${uri.scheme}", closeAfterPrint = true)
    }

    private fun decodePayload(uri: Uri): ByteArray? {
        // The scheme is lowercased with Locale.ROOT, so "RAWBT" matches as well.
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "sistemaxagent" -> {
                if (uri.host != "print") return null
                val data = uri.getQueryParameter("data") ?: return null
                decodeBase64Safe(data)
            }
            "rawbt" -> {
                // Uses the undecoded URI string and keeps everything after the first "base64,",
                // e.g. rawbt:data:application/octet-stream;base64,AAAA yields "AAAA".
                val full = uri.toString()
                val marker = "base64,"
                val index = full.indexOf(marker)
                if (index < 0) return null
                val data = full.substring(index + marker.length)
                decodeBase64Safe(data)
            }
            else -> null
        }
    }

    private fun decodeBase64Safe(raw: String): ByteArray? {
        // '+' may arrive as a space after URL decoding; URL-safe '-' and '_' map to '+' and '/',
        // since Base64.DEFAULT would skip them rather than fail.
        val clean = raw.trim().replace(" ", "+").replace('-', '+').replace('_', '/')
        // The 350,000-character cap is checked after cleaning and bounds the decoded payload to
        // about 262,500 bytes (350,000 × 3 / 4).
        if (clean.length > 350_000) return null
        return try {
            Base64.decode(clean, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            // If standard Base64 fails, URL-safe Base64 is tried next.
            try {
                Base64.decode(clean, Base64.URL_SAFE or Base64.NO_WRAP)
            } catch (_: IllegalArgumentException) {
                null
            }
        }
    }

    private fun printPayload(payload: ByteArray, source: String, closeAfterPrint: Boolean = false) {
        // The MAC is read here on each job, so a selection made later applies to the next print.
        val mac = prefs.getString("printer_mac", null)
        if (mac.isNullOrBlank()) {
            status("Sin impresora seleccionada")
            Toast.makeText(this, "Seleccione una impresora primero", Toast.LENGTH_LONG).show()
            // Even without a printer, the job is logged with its payload hash, and a deep link
            // still closes.
            PrintJobLogger.log(this, "error", "sin impresora seleccionada", payload)
            maybeCloseAfterPrint(closeAfterPrint)
            return
        }

        // Runs on the main thread inside lifecycleScope, so the coroutine is cancelled if the
        // activity is destroyed and the UI calls below are safe to make.
        lifecycleScope.launch {
            status("Imprimiendo...")
            // The printer call runs on the IO dispatcher; its Result is then handled back on the
            // main thread.
            val result = withContext(Dispatchers.IO) {
                printerManager.print(mac, payload)
            }

            if (result.isSuccess) {
                status("Impresion completada")
                Toast.makeText(this@MainActivity, "Impresion enviada", Toast.LENGTH_SHORT).show()
                PrintJobLogger.log(this@MainActivity, "ok", "$source -> $mac", payload)
            } else {
                // An exception with no message falls back to a fixed text.
                val msg = result.exceptionOrNull()?.message ?: "fallo desconocido"
                status("Error de impresion: $msg")
                Toast.makeText(this@MainActivity, "Error: $msg", Toast.LENGTH_LONG).show()
                PrintJobLogger.log(this@MainActivity, "error", msg, payload)
            }
            // Runs after success and failure alike.
            maybeCloseAfterPrint(closeAfterPrint)
        }
    }

    private fun maybeCloseAfterPrint(closeAfterPrint: Boolean) {
        if (!closeAfterPrint) return
        // The close waits 900 ms, so the status just set stays on screen for that long.
        binding.root.postDelayed({
            try {
                // Closes this task's activities and removes the task from recents; if either
                // throws, only this activity finishes.
                finishAffinity()
                finishAndRemoveTask()
            } catch (_: Throwable) {
                finish()
            }
        }, 900)
    }

    private fun refreshPrinterLabel() {
        val name = prefs.getString("printer_name", null)
        val mac = prefs.getString("printer_mac", null)
        // Both values are required; if either is blank, the label shows that no printer is
        // selected.
        binding.tvPrinter.text = if (name.isNullOrBlank() || mac.isNullOrBlank()) {
            "Impresora: No seleccionada"
        } else {
            "Impresora: $name ($mac)"
        }
    }

    private fun status(msg: String) {
        binding.tvStatus.text = "Estado: $msg"
    }
}
