/*
 * Stores a project as a folder of JSON files. FolderFlowFiles.read collects the folder's .json
 * text, FolderScanner.scan decodes it into one FlowDocument, and FolderScanner.split turns a
 * FlowDocument back into file texts. Flow files carry neither id nor name, so the IdIndex, kept
 * outside the folder, maps each flow file's key to a stable id across scans. A file that fails to
 * decode is reported rather than stopping the scan, and the project file is matched by name in any
 * case.
 */
package app.devicesetup

import java.io.File
import java.nio.ByteBuffer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Where a project's [FlowDocument] is kept. */
interface FlowStorage {
    fun load(): FlowDocument

    fun save(document: FlowDocument)

    /** Whether what is kept differs from what was last loaded or saved. */
    fun hasUnsavedChanges(): Boolean
}

/** Everything a project holds: its flows and what the stores edit. Also the format of `flows_data.json`. */
@Serializable
data class FlowDocument(
    val flows: List<FlowItem> = emptyList(),
    val items: List<StoredItem> = emptyList(),
    val groups: List<ItemGroup> = emptyList(),
    val nodes: List<Node> = emptyList(),
    val documents: List<Document> = emptyList(),
    val variables: List<Variable> = emptyList(),
    val current: Document = Document(),
    val links: List<Link> = emptyList(),
)

/** Stable ids of the entries kept in files, by key `<kind>:<file path>#<part>`. */
@Serializable
data class IdIndex(val byKey: Map<String, String> = emptyMap())

/**
 * Splits a [FlowDocument] into a folder's files and merges them back. The project file holds all
 * but the flows; each flow is the file `<flow name>.json`, where a name with `/` lies in sub-folders.
 * Flow files hold neither id nor name: the name is the path, and the id stays in the [IdIndex].
 */
object FolderScanner {
    const val PROJECT_FILE = "devscenario-project.json"

    /**
     * Fields at their default or null are left out of the written text. Because split blanks a
     * flow's id and name to their defaults, those two fields are never written. ignoreUnknownKeys
     * lets a file with extra fields still load.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = false
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    /** A file's text with its byte order mark dropped and its line ends made `\n`. */
    data class FileEntry(val normalized: String)

    class Split(val payloads: Map<String, String>, val ids: IdIndex)

    class ScanResult(
        val document: FlowDocument,
        val ids: IdIndex,
        val unreadable: Map<String, String>,
        val problems: List<String>,
    )

    /** The on-disk name of the project file in [folder]: one whose name differs only in case counts. */
    fun projectFileName(folder: File): String =
        folder.list()?.firstOrNull { it.equals(PROJECT_FILE, ignoreCase = true) } ?: PROJECT_FILE

    /**
     * True only for a regular file; a directory bearing the project file's name doesn't count.
     */
    fun hasProject(folder: File): Boolean = File(folder, projectFileName(folder)).isFile

    fun split(document: FlowDocument): Split {
        // Flows are keyed by file path, e.g. a flow named auth/login becomes auth/login.json. When
        // two flows share one name, only the later one is kept.
        val flows = document.flows.associateBy { it.name + ".json" }
        // The project file holds the document with its flows emptied, so each flow is stored only
        // in its own file.
        val payloads = mapOf(PROJECT_FILE to encode(FlowDocument.serializer(), document.copy(flows = emptyList()))) +
            flows.mapValues { (_, flow) -> encode(FlowItem.serializer(), flow.copy(id = "", name = "")) }
        // The index records each flow's id under flowKey, e.g. flow:auth/login.json#0, which scan
        // looks up to give the flow its id back.
        return Split(payloads, IdIndex(flows.entries.associate { (path, flow) -> flowKey(path) to flow.id }))
    }

    /** Merges the files read from a folder; a flow keeps the id [ids] holds for its file, or gets [newId]. */
    fun scan(raw: Map<String, FileEntry>, ids: IdIndex, newId: () -> String): ScanResult {
        var project = FlowDocument()
        val flows = mutableListOf<FlowItem>()
        val found = mutableMapOf<String, String>()
        val unreadable = mutableMapOf<String, String>()
        // Paths are visited in sorted order, so flows come out ordered by path whatever order the
        // folder listing had.
        raw.toSortedMap().forEach { (path, entry) ->
            try {
                if (path == PROJECT_FILE) {
                    // Any flows list inside the project file is replaced by the flow files at the
                    // end.
                    project = json.decodeFromString(FlowDocument.serializer(), entry.normalized)
                } else {
                    val flow = json.decodeFromString(FlowItem.serializer(), entry.normalized)
                    // A file new to the index gets a fresh id from newId. A renamed or moved file
                    // counts as new, since its key is its path.
                    val id = ids.byKey[flowKey(path)] ?: newId()
                    flows += flow.copy(id = id, name = path.removeSuffix(".json"))
                    found[flowKey(path)] = id
                }
            } catch (e: IllegalArgumentException) {
                unreadable[path] = e.message ?: "not a valid file"
            }
        }
        val problems = if (raw.isNotEmpty() && PROJECT_FILE !in raw) listOf("The folder has flows but no $PROJECT_FILE") else emptyList()
        // The returned index holds only the flows read in this scan, so entries for deleted or
        // unreadable files drop out.
        return ScanResult(project.copy(flows = flows), IdIndex(found), unreadable, problems)
    }

    /** A flow file holds one flow, the part `0` of the file. */
    private fun flowKey(path: String) = "flow:$path#0"

    /**
     * Each written file ends with a newline.
     */
    private fun <T> encode(serializer: KSerializer<T>, value: T) = json.encodeToString(serializer, value) + "\n"
}

object FolderFlowFiles {
    /**
     * The `.json` files in [folder] and its sub-folders by path, the project file under its plain
     * name; hidden files are left out. A file that isn't UTF-8 text goes to [onError] instead.
     */
    fun read(folder: File, onError: (String, Exception) -> Unit): Map<String, FolderScanner.FileEntry> {
        // A missing folder, or a plain file, reads as no files at all.
        if (!folder.isDirectory) return emptyMap()
        val projectFile = FolderScanner.projectFileName(folder)
        // Hidden directories below the root are not entered and hidden files are skipped, so a
        // folder such as .git is never scanned.
        return folder.walkTopDown()
            .onEnter { it == folder || !it.name.startsWith(".") }
            .filter { it.isFile && it.name.endsWith(".json") && !it.name.startsWith(".") }
            .mapNotNull { file ->
                val path = file.relativeTo(folder).invariantSeparatorsPath
                // Only a project file at the top level matches, because projectFileName names a
                // file directly in folder. It is stored under PROJECT_FILE so scan recognises it
                // whatever its case.
                val name = if (path == projectFile) FolderScanner.PROJECT_FILE else path
                try {
                    // A fresh decoder reports malformed input instead of replacing it, so a file
                    // that isn't valid UTF-8 throws and goes to onError.
                    val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(file.readBytes())).toString()
                    // With the byte order mark and CRLF line ends removed, a file edited on
                    // Windows reads the same as one written by split.
                    name to FolderScanner.FileEntry(text.removePrefix("\uFEFF").replace("\r\n", "\n"))
                } catch (e: Exception) {
                    onError(name, e)
                    null
                }
            }
            .toMap()
    }
}
