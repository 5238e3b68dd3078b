/*
 * Captures what a block prints to standard error: System.err is swapped for a buffer, and the
 * finally block restores it even when the block throws.
 */
package app.devicesetup

import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** What [block] writes to standard error, where AppLogger and AppNotifications write. */
fun stderrOf(block: () -> Unit): String {
    val original = System.err
    val buffer = ByteArrayOutputStream()
    System.setErr(PrintStream(buffer, true))
    try {
        block()
    } finally {
        System.setErr(original)
    }
    return buffer.toString()
}
