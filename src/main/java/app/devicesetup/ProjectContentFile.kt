package app.devicesetup

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * One JSON file in a project folder.
 *
 * When [file] does not exist yet, its content is copied once from [seedFile], if one is given.
 * Default values and nulls are not written to the file.
 */
class ProjectContentFile<T>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val defaultValue: T,
    private val seedFile: File? = null,
) {
    /** Text last read from or written to [file]. */
    @Volatile
    private var lastText: String? = null

    /**
     * Set when [file] could not be read. Saving is refused then, so that the content that could
     * not be read is not overwritten.
     */
    @Volatile
    private var saveBlocked: Boolean = false

    /** Whether [file] contains something other than the text last read or written. */
    fun differsFromLastRead(): Boolean = runCatching {
        // A missing file reads as null. Any failure reading counts as no difference.
        val text = if (file.exists()) file.readText() else null
        text != lastText
    }.getOrDefault(false)

    @Synchronized
    fun read(): T {
        // Reset on every read, so a file that can be read again can also be saved again.
        saveBlocked = false

        if (!file.exists()) return copyFromSeed()

        return try {
            // Parse errors are IllegalArgumentException (kotlinx SerializationException extends
            // it) and lead to moving the file aside. Other failures, such as I/O errors, block
            // saving.
            decodeFile()
        } catch (e: IllegalArgumentException) {
            recoverUnreadable(e)
        } catch (e: Exception) {
            // Any other failure leaves the file in place and blocks saving.
            saveBlocked = true
            AppNotifications.raise(
                "Could not read ${file.name}; changes to it won't be saved",
                file.absolutePath + ": " + (e.message ?: e::class.simpleName),
            )
            AppLogger.e("ProjectContentFile", "Could not read ${file.absolutePath}", e)
            defaultValue
        }
    }

    /**
     * Decodes the file. If that fails, the file is read again and decoded once more when its text
     * has changed meanwhile.
     */
    private fun decodeFile(): T {
        val snapshot = file.readText()
        // Set before decoding, so text that fails to parse is still remembered.
        lastText = snapshot

        return try {
            json.decodeFromString(serializer, snapshot)
        } catch (e: IllegalArgumentException) {
            // A second read catches a file that was changed while being read. If the text is the
            // same, the first error is thrown. An error from the second decode propagates.
            file.readText().takeIf { it != snapshot }?.also { lastText = it }
                ?.let { fixed -> return json.decodeFromString(serializer, fixed) }
            throw e
        }
    }

    /**
     * Moves a file that cannot be parsed aside, so that the default content is used instead. If it
     * cannot be moved, saving is blocked.
     */
    private fun recoverUnreadable(e: Exception): T {
        // `<name>.unreadable` first, then `<name>.unreadable.1`, `.2`, …; an existing one is never
        // overwritten.
        val archived = generateSequence(0) { it + 1 }
            .map { unreadablePath(it) }
            .first { !it.exists() }

        return if (file.renameTo(archived)) {
            AppNotifications.raise(
                "Could not read ${file.name}; it was set aside",
                archived.absolutePath + ": " + (e.message ?: e::class.simpleName),
            )
            AppLogger.e("ProjectContentFile", "Could not read ${file.absolutePath}", e)
            // Saving stays allowed, and the next write creates a new file in place of the moved
            // one.
            defaultValue
        } else {
            saveBlocked = true
            AppNotifications.raise(
                "Could not read ${file.name}; changes to it won't be saved",
                file.absolutePath + ": " + (e.message ?: e::class.simpleName),
            )
            AppLogger.e("ProjectContentFile", "Could not read ${file.absolutePath}, nor move it aside", e)
            defaultValue
        }
    }

    /**
     * For example, "a.json" gives "a.json.unreadable" for 0 and "a.json.unreadable.2" for 2.
     */
    private fun unreadablePath(i: Int) =
        File(file.parentFile, file.name + ".unreadable" + if (i == 0) "" else ".$i")

    private fun copyFromSeed(): T {
        val seed = seedFile?.takeIf { it.exists() } ?: return defaultValue
        val seeded = runCatching { json.decodeFromString(serializer, seed.readText()) }
            .onFailure {
                AppLogger.e("ProjectContentFile", "Could not read ${seed.absolutePath} to copy it into the project", it)
            }
            .getOrNull() ?: return defaultValue

        // Writing the copy means later reads find the file and skip the seed. If the write fails,
        // the next read copies again.
        write(seeded)
        AppLogger.i("ProjectContentFile", "Copied ${seed.name} into ${file.absolutePath}")
        return seeded
    }

    @Synchronized
    fun write(value: T) {
        // A file that could not be read is never overwritten.
        if (saveBlocked) {
            // Raised on every blocked write.
            AppNotifications.raise("Not saved: ${file.name} couldn't be read", file.absolutePath)
            AppLogger.w("ProjectContentFile", "Not saving ${file.absolutePath}: it couldn't be read")
            return
        }
        try {
            // lastText keeps the trailing newline, so our own text compares equal on the next
            // check.
            val text = json.encodeToString(serializer, value) + '\n'
            SafeFileWriter.write(file, text)
            // Remembered so that our own write does not count as a change on disk.
            lastText = text
        } catch (e: Exception) {
            AppNotifications.raise(
                "Could not save ${file.name}",
                file.absolutePath + ": " + (e.message ?: e::class.simpleName),
            )
            AppLogger.e("ProjectContentFile", "Could not save ${file.absolutePath}", e)
        }
    }

    private companion object {
        @OptIn(ExperimentalSerializationApi::class)
        private val json = Json {
            prettyPrint = true
            prettyPrintIndent = "  "
            // Values equal to their defaults, and nulls, are left out. Reading relies on those
            // defaults to fill them back in.
            encodeDefaults = false
            explicitNulls = false
            // Unknown keys are dropped when read, so the next write does not keep them.
            ignoreUnknownKeys = true
        }
    }
}
