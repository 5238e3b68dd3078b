package app.devicesetup

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * [FlowStorage] backed by a project folder on disk.
 *
 * The [FlowDocument] is split into files by [FolderScanner], and the stable ids of its items are
 * kept in [idsFile]. Reading merges the files back into one document.
 *
 *  - A missing folder shows up as empty, but says so in a notice.
 *  - A file that exists but cannot be read is left out, and its path is named in a notice.
 */
class FolderFlowStorage(
    private val folder: File,
    private val idsFile: File,
    private val legacyFile: File?,
) : FlowStorage {

    /** Texts of the files as they were last read or written, by name. */
    private var savedTexts: Map<String, String> = emptyMap()

    /** Normalized contents of the project at the time it was last read or written. */
    private var savedContents: Map<String, String> = emptyMap()
    private var ids: IdIndex = IdIndex()

    /** Files that were present but unreadable on the most recent read of the folder. */
    private val unreadable = mutableMapOf<String, String>()

    /**
     * The on-disk name of the project file in this folder. It depends on the folder, so it is
     * worked out again on every [load].
     */
    private var projectFileName: String = FolderScanner.projectFileName(folder)

    private fun resolveName(name: String): String =
        if (name == "devscenario-project.json") projectFileName else name

    @Synchronized
    override fun load(): FlowDocument {
        // Runs first so that a project just converted from the legacy file is read by this same
        // load. The nested save takes the same lock again, which the reentrant monitor allows.
        migrateLegacy()

        // A missing folder is not an error: loading goes on, so the project shows as empty.
        if (!folder.isDirectory) {
            AppNotifications.raise(
                "This project's folder is missing",
                folder.absolutePath + " wasn't found: it may have been moved, renamed or deleted. " +
                    "Move it back, or open it from its new place (Projects › Open folder…). " +
                    "Until then the project shows as empty.",
            )
            AppLogger.w(TAG, "Project folder missing: ${folder.absolutePath}")
        }

        // The folder may have moved since the last load.
        projectFileName = FolderScanner.projectFileName(folder)

        // Read before the scan so that items already known keep their ids. An unreadable ids file
        // gives an empty index, and the scan hands out new ids.
        ids = readIds()
        val raw = readFlowFiles()

        val scan = FolderScanner.scan(raw, ids) { UUID.randomUUID().toString() }
        // Must follow readFlowFiles, which fills the unreadable map this reads.
        reportReadProblems(scan)
        ids = scan.ids
        writeIds()

        // Holds the split form of each file, not the text on disk, and only for names that were
        // read. A split file that is not on disk yet therefore gets written by the next save.
        savedTexts = FolderScanner.split(scan.document).payloads.filterKeys { it in raw }

        savedContents = raw.mapValues { (_, entry) -> entry.normalized }
        return scan.document
    }

    /** Whether the files on disk differ from what was last read or written. */
    @Synchronized
    override fun hasUnsavedChanges(): Boolean {
        val raw = readFlowFiles()
        return raw.mapValues { (_, entry) -> entry.normalized } != savedContents
    }

    @Synchronized
    override fun save(document: FlowDocument) {
        try {
            val split = FolderScanner.split(document)
            // Only files whose split text changed since the last read or save are written.
            val toWrite = split.payloads.filter { (name, text) -> savedTexts[name] != text }
            val toRemove = savedTexts.keys - split.payloads.keys

            // Removals run before writes, so a case-only rename moves the old file to its new name
            // before new text is written to it.
            toRemove.forEach { stale -> removeFile(stale, split.payloads.keys) }
            toWrite.forEach { (name, text) -> writeFile(name, text) }
            savedTexts = split.payloads
            savedContents = savedContents - toRemove + toWrite

            // The ids file is rewritten only when the ids changed.
            if (split.ids != ids) {
                ids = mergeIds(split.ids)
                writeIds()
            }
        } catch (e: Exception) {
            AppNotifications.raise(
                "Could not save flows — recent changes are not on disk",
                folder.absolutePath + ": " + (e.message ?: e::class.simpleName),
            )
            AppLogger.e(TAG, "Error saving project folder", e)
        }
    }

    /**
     * Converts a project still kept in the single [legacyFile] into the folder, when the folder
     * holds no project yet. The legacy file is left in place.
     */
    private fun migrateLegacy() {
        val legacy = legacyFile ?: return
        // Once a save puts a project in the folder, this returns early, so the conversion happens
        // only once.
        if (FolderScanner.hasProject(folder) || !legacy.exists()) return

        val old = try {
            lenientJson.decodeFromString(FlowDocument.serializer(), legacy.readText())
        } catch (e: Exception) {
            AppNotifications.raise(
                "Could not convert this project's flows — showing it as empty",
                legacy.absolutePath + ": " + (e.message ?: e::class.simpleName),
            )
            AppLogger.e(TAG, "Error reading legacy flows data for migration", e)
            return
        }

        // With nothing remembered, save writes every file and removes none.
        savedTexts = emptyMap()

        save(old)

        if (FolderScanner.hasProject(folder)) {
            AppLogger.i(TAG, "Converted ${legacy.absolutePath} to ${folder.absolutePath}")
        }
    }

    private fun readFlowFiles(): Map<String, FolderScanner.FileEntry> {
        // Cleared on every read, so only the failures of the latest read are reported.
        unreadable.clear()
        return FolderFlowFiles.read(folder) { name, e ->
            AppLogger.e(TAG, "Could not read $name", e)
            unreadable[name] = (e.message ?: e::class.simpleName).orEmpty()
        }
    }

    private fun writeFile(name: String, text: String) =
        SafeFileWriter.write(File(folder, resolveName(name)), text)

    private fun removeFile(name: String, newOnes: Set<String>) {
        val file = File(folder, resolveName(name))

        // A new name that differs from this one only in case is a rename, not a removal: on a
        // case-insensitive file system both names point at the same file.
        val kept = newOnes.firstOrNull { it != name && it.equals(name, ignoreCase = true) }
        if (kept != null) {
            // Rename through a temporary name in the same folder, so the change of case takes effect.
            val temporary = File(file.parentFile, ".${file.name}.rename")
            // If the first rename fails, the file keeps its old name. This branch deletes nothing
            // and leaves folders alone.
            if (file.renameTo(temporary)) temporary.renameTo(File(folder, kept))
            return
        }

        if (file.exists() && !file.delete()) {
            AppLogger.w(TAG, "Could not delete $name")
        }

        // Remove the folders that the removal left empty, up to the project folder.
        var dir = file.parentFile
        // Never deletes the project folder itself. For example, removing "a/b/c.json" deletes b,
        // then a, while each is left empty.
        while (dir != null && dir != folder && dir.isDirectory && dir.list().isNullOrEmpty()) {
            dir.delete()
            dir = dir.parentFile
        }
    }

    private fun readIds(): IdIndex {
        return runCatching {
            if (idsFile.exists()) prettyJson.decodeFromString(IdIndex.serializer(), idsFile.readText()) else IdIndex()
        }.getOrElse {
            AppLogger.e(TAG, "Could not read ${idsFile.name}; ids will be regenerated", it)
            IdIndex()
        }
    }

    private fun writeIds() {
        runCatching {
            SafeFileWriter.write(idsFile, prettyJson.encodeToString(IdIndex.serializer(), ids))
        }.onFailure { AppLogger.e(TAG, "Could not write ${idsFile.name}", it) }
    }

    /**
     * The ids of the saved document, plus the known ids whose files still exist, so that files
     * which are not part of the document keep their ids.
     */
    private fun mergeIds(incoming: IdIndex): IdIndex {
        // The file path of a key is the part between ':' and '#'.
        val existing = ids.byKey
            .filterKeys { key -> File(folder, key.substringAfter(':').substringBefore('#')).exists() }
        // On equal keys the incoming id wins. Sorting keeps the ids file in a stable order.
        return IdIndex((existing + incoming.byKey).toSortedMap())
    }

    /** Reports the files that could not be read and logs the problems found by the scan. */
    private fun reportReadProblems(scan: FolderScanner.ScanResult) {
        // If both maps name the same file, the read failure's reason is the one shown.
        val problems = scan.unreadable + unreadable
        if (problems.isNotEmpty()) {
            AppNotifications.raise(
                "Some project files could not be read and are not shown",
                problems.entries.joinToString("\n") { (name, reason) -> "$name: $reason" },
            )
            // Read failures were already logged in readFlowFiles, so only the scan's are logged
            // here.
            scan.unreadable.forEach { (name, reason) ->
                AppLogger.w(TAG, "Unreadable $name: $reason")
            }
        }
        scan.problems.forEach { AppLogger.w(TAG, it) }
    }

    companion object {
        private const val TAG = "FolderFlowStorage"

        private val prettyJson = Json {
            prettyPrint = true
            // Keys this class does not know are ignored on read.
            ignoreUnknownKeys = true
        }

        /** Reads the legacy file, ignoring fields it does not know. */
        private val lenientJson = Json { ignoreUnknownKeys = true }
    }
}
