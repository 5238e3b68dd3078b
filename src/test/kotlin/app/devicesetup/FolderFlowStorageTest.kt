/*
 * Checks FolderFlowStorage, which keeps a FlowDocument in a project folder: one project file, plus
 * one JSON file per flow whose path comes from the flow name. Flow ids are kept in a separate ids
 * file outside the folder, and an older single-file document can be converted on load. Each test
 * makes fresh storage objects over the same temporary directory, so a save by one instance and a
 * load by another exercise only what reached disk. The tests cover round trips, id stability, hand
 * edits seen through hasUnsavedChanges, selective rewrites, removal of emptied sub-folders,
 * case-only renames, unreadable files and legacy conversion.
 */
package app.devicesetup

import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FolderFlowStorageTest {
    /**
     * JUnit fills this with a new empty directory before each test, so no files carry over between
     * tests.
     */
    @TempDir
    lateinit var dir: File

    // As in the app, the ids file and the legacy file lie outside the project folder.
    private val folder get() = File(dir, "project")
    private val idsFile get() = File(dir, "ids.json")
    private val legacyFile get() = File(dir, "flows_data.json")

    /**
     * Returns a new instance on each call, so what one instance saved can be read back by another
     * that holds nothing from the save.
     */
    private fun storage() = FolderFlowStorage(folder, idsFile, legacyFile)

    private fun file(path: String) = File(folder, path)

    /** Paths of all files in the folder, hidden ones included. */
    private fun listing() =
        folder.walkTopDown().filter { it.isFile }.map { it.relativeTo(folder).invariantSeparatorsPath }.toSet()

    // Flows in path order, the order a load gives them in.
    private val doc = FlowDocument(
        flows = listOf(
            FlowItem("flow-id-signup", "auth/signup", listOf("open signup", "submit")),
            FlowItem("flow-id-login", "login", listOf("open app", "log in")),
        ),
        nodes = listOf(Node("node-1", "Home", tags = listOf("start"))),
    )

    /**
     * Copies the document with its flow list rewritten and its nodes left as they are.
     */
    private fun FlowDocument.withFlows(change: (List<FlowItem>) -> List<FlowItem>) = copy(flows = change(flows))

    @Test
    fun `save then load gives the same document back, with the flow ids kept outside the folder`() {
        val writer = storage()
        writer.save(doc)
        assertFalse(writer.hasUnsavedChanges())
        // The flow name "auth/signup" becomes auth/signup.json in a sub-folder, and the project
        // file sits next to the flow files.
        assertEquals(setOf("devscenario-project.json", "login.json", "auth/signup.json"), listing())
        // Every file's text is searched for both ids, so an id found in any flow or project file
        // fails the test and names that id and file.
        for (f in folder.walkTopDown().filter { it.isFile }) {
            doc.flows.forEach { assertFalse(it.id in f.readText(), "${it.id} found in ${f.name}") }
        }

        val reader = storage()
        // Equality also checks flow order, which in doc is already path order.
        assertEquals(doc, reader.load())
        assertFalse(reader.hasUnsavedChanges())
    }

    @Test
    fun `files keep their ids across loads and a file added by hand gets a new one`() {
        storage().save(doc)
        // This file has no entry in the ids file and gives only steps, so its name must come from
        // its path.
        file("extra.json").writeText("""{"steps":["x"]}""")

        val first = storage().load().flows.associate { it.name to it.id }
        val second = storage().load().flows.associate { it.name to it.id }

        // With "extra" left out, the two saved flows must still have the ids written at save time.
        assertEquals(mapOf("auth/signup" to "flow-id-signup", "login" to "flow-id-login"), first - "extra")
        val extraId = assertNotNull(first["extra"])
        // The new id must not be blank and must differ from both existing ids.
        assertTrue(extraId.isNotBlank() && extraId !in first.minus("extra").values, "new id: '$extraId'")
        // A second load must give the hand-added file the same id, so the id made on the first
        // load has to be kept.
        assertEquals(first, second)
    }

    @Test
    fun `files added, edited or removed by hand are unsaved changes, other line ends are not`() {
        storage().save(doc)
        val login = file("login.json")
        val handChanges = mapOf<String, () -> Unit>(
            "added" to { file("extra.json").writeText("""{"steps":["x"]}""") },
            "edited" to { login.writeText("""{"steps":["other"]}""") },
            "removed" to { file("auth/signup.json").delete() },
        )
        // Each change gets a freshly loaded instance, so each check compares the disk only with
        // what that instance just loaded.
        for ((what, change) in handChanges) {
            val s = storage().apply { load() }
            change()
            assertTrue(s.hasUnsavedChanges(), what)
        }

        val s = storage().apply { load() }
        // A byte order mark and CRLF line ends change the bytes but not the content, and must not
        // count as a change.
        login.writeText("\uFEFF" + login.readText().replace("\n", "\r\n"))
        assertFalse(s.hasUnsavedChanges())
    }

    @Test
    fun `save leaves the file of an unchanged flow alone and writes the changed one`() {
        storage().save(doc)
        val s = storage()
        val loaded = s.load()
        // Holds the same steps the loaded document has for login, so that flow is unchanged and
        // save must leave these exact bytes in place.
        val handWritten = """{"steps":["open app","log in"]}"""
        file("login.json").writeText(handWritten)

        s.save(loaded.withFlows { flows -> flows.map { if (it.name == "auth/signup") it.copy(steps = listOf("changed")) else it } })

        assertEquals(handWritten, file("login.json").readText())
        // The changed flow is read back through a fresh instance, not by comparing file text.
        assertEquals(listOf("changed"), storage().load().flows.single { it.name == "auth/signup" }.steps)
    }

    @Test
    fun `removing a flow deletes its file and the sub-folder it leaves empty`() {
        val s = storage().apply { save(doc) }
        // Saving through the same instance that wrote the files lets it remove the file of the
        // flow that is no longer in the document.
        s.save(doc.withFlows { flows -> flows.filter { it.name != "auth/signup" } })

        // The auth sub-folder held only signup.json, so it goes too, while the project folder
        // itself stays.
        assertFalse(file("auth").exists())
        assertTrue(folder.isDirectory)
        assertEquals(setOf("devscenario-project.json", "login.json"), listing())
    }

    @Test
    fun `a flow renamed only in case ends up under its new name`() {
        val s = storage().apply { save(doc) }
        // Only the case of the first letter changes, which on a case-insensitive file system still
        // names the old file.
        val renamed = doc.withFlows { flows -> flows.map { if (it.name == "login") it.copy(name = "Login") else it } }
        s.save(renamed)

        // The listing must show the new case, so keeping the old file under its old name fails.
        assertEquals(setOf("devscenario-project.json", "Login.json", "auth/signup.json"), listing())
        // Compared as sets, because a load orders flows by path and the rename can change that
        // order.
        assertEquals(renamed.flows.toSet(), storage().load().flows.toSet())
    }

    @Test
    fun `unreadable files are left out, named in a notice and left alone by save`() {
        storage().save(doc)
        val broken = file("broken.json").apply { writeText("{ not json") }
        // Invalid UTF-8, in the sub-folder whose other flow is removed below.
        val binary = file("auth/binary.json").apply { writeBytes(byteArrayOf(0x7B, 0xC3.toByte(), 0x28, 0x7D)) }
        // Byte copies taken before load and save, so the test can show that neither call touched
        // these files.
        val before = listOf(broken, binary).map { it.readBytes() }
        val s = storage()

        lateinit var loaded: FlowDocument
        // The notice goes to standard error, which is captured while the load runs.
        val notice = stderrOf { loaded = s.load() }

        // The unreadable files add no flows, so the loaded document equals the saved one.
        assertEquals(doc, loaded)
        assertContains(notice, "Some project files could not be read")
        assertContains(notice, "broken.json")
        assertContains(notice, "auth/binary.json")

        // Removing signup leaves auth with only binary.json, which must survive, and adding a flow
        // makes save really write.
        s.save(loaded.withFlows { flows -> flows.filter { it.name != "auth/signup" } + FlowItem("new-id", "new", listOf("y")) })
        // Each unreadable file must keep its exact bytes; a failure names the file.
        listOf(broken, binary).zip(before).forEach { (f, bytes) -> assertContentEquals(bytes, f.readBytes(), f.name) }
    }

    @Test
    fun `a missing folder loads as an empty document with a notice`() {
        lateinit var loaded: FlowDocument
        val notice = stderrOf { loaded = storage().load() }

        // A missing folder gives the default empty FlowDocument, not an error.
        assertEquals(FlowDocument(), loaded)
        assertContains(notice, "This project's folder is missing")
    }

    @Test
    fun `a legacy flows_data json is converted into the folder on the first load only`() {
        // The legacy file holds the whole document as one JSON object, flow ids included.
        legacyFile.writeText(Json.encodeToString(FlowDocument.serializer(), doc))

        assertEquals(doc, storage().load())
        // The first load writes the folder layout from the legacy file.
        assertEquals(setOf("devscenario-project.json", "login.json", "auth/signup.json"), listing())

        file("login.json").delete()
        // After login.json is deleted by hand, a later load gives only signup, so the legacy file
        // is not converted a second time.
        assertEquals(doc.flows.filter { it.name != "login" }, storage().load().flows)
    }
}
