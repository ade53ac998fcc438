/*
 * Appends one line per print attempt to a private file, with the local time, status, a short
 * payload fingerprint and the detail text.
 */
package pro.syleren.agent

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PrintJobLogger {
    private const val LOG_FILE = "print_jobs.log"

    fun log(context: Context, status: String, detail: String, payload: ByteArray? = null) {
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // The first 16 hex characters are the first 8 digest bytes; with no payload, "-" is
        // written.
        val shortHash = payload?.let { sha256(it).take(16) } ?: "-"
        // Newlines in detail become spaces, so each entry stays on a single line.
        val line = "[$timestamp] status=$status hash=$shortHash detail=${detail.replace("\n", " ")}\n"

        val file = File(context.filesDir, LOG_FILE)
        file.appendText(line)
    }

    private fun sha256(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        return digest.joinToString("") { b -> "%02x".format(b) }
    }
}
