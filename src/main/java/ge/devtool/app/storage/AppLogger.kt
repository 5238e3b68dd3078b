/*
 * Writes log lines and user notices to standard error, each line prefixed with its level and tag.
 */
package ge.devtool.app.storage

/** The module's log. It has no screen, so each line goes to standard error. */
object AppLogger {
    fun i(tag: String, msg: String) = log("I", tag, msg, null)

    fun w(tag: String, msg: String, throwable: Throwable? = null) = log("W", tag, msg, throwable)

    fun e(tag: String, msg: String, throwable: Throwable?) = log("E", tag, msg, throwable)

    private fun log(level: String, tag: String, msg: String, throwable: Throwable?) {
        // Only the throwable's toString is printed, not its stack trace, e.g. W/Notice: msg
        // (java.io.IOException: boom).
        System.err.println("$level/$tag: $msg" + (throwable?.let { " ($it)" } ?: ""))
    }
}

/** Notices for the user. With no screen in this module, each one reaches the user through [AppLogger]. */
object AppNotifications {
    fun raise(title: String, detail: String) = AppLogger.w("Notice", "$title\n  $detail")
}
