/*
 * Checks ProjectManager, which keeps the project registry and the current selection under the data
 * folder, creates, imports, renames and deletes projects, and reports events through its callback.
 * Before each test the data folder is pointed at a temporary directory. Every manager made
 * afterwards reads the same stored registry, which is how the last test checks that state
 * persists. Imports cover three cases: a folder that already holds a project file, a code folder
 * that gets a new sub-folder, and a ZIP whose legacy flows file leads to a new working folder.
 */
package app.devicesetup

import ge.devtool.app.storage.AppPaths
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProjectManagerTest {
    @TempDir
    lateinit var tmp: File
    /**
     * Event names passed to the callback, in order; the callback's second argument is ignored.
     */
    private val events = mutableListOf<String>()

    @BeforeEach
    fun moveDataFolder() {
        // Runs before each test so that AppPaths resolves its folders inside this test's
        // directory.
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, File(tmp, "data").path)
    }

    /**
     * Each call builds a manager over the same data folder, so all managers in a test share its
     * stored registry.
     */
    private fun manager() = ProjectManager({ name, _ -> events += name })

    /**
     * Writes a ZIP with one entry for each map pair: the key is the entry path and the value is
     * the entry text, written as UTF-8 bytes.
     */
    private fun zip(name: String, entries: Map<String, String>) = File(tmp, name).apply {
        ZipOutputStream(outputStream()).use { out ->
            entries.forEach { (path, text) -> out.putNextEntry(ZipEntry(path)); out.write(text.toByteArray()) }
        }
    }

    @Test
    fun `create writes the project file, registers and selects it, a blank name or a folder in use is refused`() {
        val pm = manager()
        val folder = File(tmp, "flows")
        // The spaces around the name must be trimmed.
        val project = pm.createProject("  Demo ", folder)

        assertEquals("Demo", project.name)
        assertTrue(File(folder, "devscenario-project.json").isFile)
        assertEquals(listOf(project), pm.state.value.projects)
        // selectedName in the state holds the project id, not its name.
        assertEquals(project.id, pm.state.value.selectedName)
        assertEquals(project.id, pm.selectedIdFlow.value)
        assertEquals(listOf("project_created"), events)

        // A blank name fails even with an unused folder, and reusing the first project's folder
        // fails too; neither adds an entry.
        assertTrue(runCatching { pm.createProject(" ", File(tmp, "other")) }.isFailure)
        assertTrue(runCatching { pm.createProject("Again", folder) }.isFailure)
        assertEquals(1, pm.state.value.projects.size)
    }

    @Test
    fun `import a folder keeps it as the working folder, once, a folder without a project is refused`() {
        val folder = File(tmp, "Shop").apply { mkdirs(); File(this, "devscenario-project.json").writeText("{}\n") }
        val pm = manager()

        val project = pm.importFolder(folder).getOrThrow()
        // The folder stays where it is and is recorded by its canonical path.
        assertEquals(folder.canonicalPath, project.workingDirPath)
        assertEquals("Shop", project.name)
        pm.clearSelection()
        // "../Shop" resolves to the same canonical folder, so the existing entry is returned and
        // selected again, with no second entry or event.
        assertEquals(project.id, pm.importFolder(File(folder, "../Shop")).getOrThrow().id)
        assertEquals(project.id, pm.state.value.selectedName)
        assertEquals(1, pm.state.value.projects.size)
        assertEquals(listOf("project_imported"), events)

        // A folder without a project file is refused.
        assertTrue(pm.importFolder(File(tmp, "empty").apply { mkdirs() }).isFailure)
    }

    @Test
    fun `register an existing code folder uses its free e2e, then devscenario folder, then refuses`() {
        val code = File(tmp, "app").apply { mkdirs() }
        val pm = manager()

        val first = pm.registerExistingProject(code).getOrThrow()
        val second = pm.registerExistingProject(code).getOrThrow()
        // The first registration uses the e2e sub-folder, and the second falls back to the next
        // choice.
        assertEquals(File(code, "e2e").absolutePath, first.workingDirPath)
        assertEquals(File(code, "devscenario").absolutePath, second.workingDirPath)
        // The second project gets a numbered name because "app" is taken.
        assertEquals(listOf("app", "app (2)"), listOf(first.name, second.name))
        assertTrue(FolderScanner.hasProject(File(code, "devscenario")))
        // With both sub-folders in use, a third registration fails.
        assertTrue(pm.registerExistingProject(code).isFailure)
    }

    @Test
    fun `import a ZIP makes a fresh working folder whose flows come from its flows_data json`() {
        val legacy = """{"flows":[{"id":"f1","name":"checkout","steps":["tap Pay"]}],"nodes":[{"id":"n1","name":"Cart"}]}"""
        val pm = manager()
        // Taking the plain name in the workspace forces the import to use "Shop (2)".
        File(AppPaths.workspaceDir(), "Shop").mkdirs() // left by an earlier project

        val project = pm.importZip(zip("Shop.zip", mapOf("flows_data.json" to legacy))).getOrThrow()
        assertEquals("Shop", project.name)
        assertEquals(File(AppPaths.workspaceDir(), "Shop (2)").absolutePath, project.workingDirPath)
        // The legacy file is copied unchanged into the project's directory under projectsDir,
        // named by project id.
        assertEquals(legacy, File(AppPaths.projectsDir(), "${project.id}/flows_data.json").readText())

        val session = ProjectSession.open(project)
        assertEquals(listOf(FlowItem("f1", "checkout", listOf("tap Pay"))), session.view.flows.value)
        assertEquals(listOf("Cart"), session.view.nodes.value.map { it.name })
        // After the session opens, the working folder holds one file per flow, named after the
        // flow.
        assertTrue(File(project.workingDirPath!!, "checkout.json").isFile)

        // A missing archive and an archive without the legacy file both fail and register nothing.
        assertTrue(pm.importZip(File(tmp, "missing.zip")).isFailure)
        assertTrue(pm.importZip(zip("bad.zip", mapOf("other.json" to "{}"))).isFailure)
        assertEquals(1, pm.state.value.projects.size)
    }

    @Test
    fun `rename refuses a blank or taken name but allows a change of case of its own`() {
        val pm = manager()
        val demo = pm.createProject("Demo", File(tmp, "a"))
        pm.createProject("Other", File(tmp, "b"))

        assertTrue(pm.renameProject(demo.id, " ").isFailure)
        // Taken names are compared without case, so "other" clashes with "Other".
        assertTrue(pm.renameProject(demo.id, "other").isFailure)
        // A project may change the case of its own name.
        assertEquals("DEMO", pm.renameProject(demo.id, "DEMO").getOrThrow().name)
        assertEquals("DEMO", pm.state.value.projects.first { it.id == demo.id }.name)
    }

    @Test
    fun `delete removes the entry and project directory, and leaves the working folder whole`() {
        val pm = manager()
        val folder = File(tmp, "flows")
        val project = pm.createProject("Demo", folder)
        File(folder, "mine.txt").writeText("user data")
        // Opened before the deletion, to check what happens to a session whose project is deleted.
        val session = ProjectSession.open(project)

        pm.deleteProject(project.id)
        assertTrue(pm.state.value.projects.isEmpty())
        assertNull(pm.state.value.selectedName)
        // The project's directory under projectsDir is removed, unlike the working folder.
        assertFalse(File(AppPaths.projectsDir(), project.id).exists())
        assertEquals("user data", File(folder, "mine.txt").readText())
        assertTrue(File(folder, "devscenario-project.json").isFile)

        // The open project is let go: a later edit writes nothing into the deleted directory.
        assertFalse(session.view.isReady)
        // After the deletion, this edit must neither recreate the project directory nor reach the
        // project file.
        session.nodes.addNode("Late", null)
        assertFalse(File(AppPaths.projectsDir(), project.id).exists())
        assertFalse(File(folder, "devscenario-project.json").readText().contains("Late"))
    }

    @Test
    fun `touch selects, deselect and clear drop the selection, and the registry lasts`() {
        val pm = manager()
        val a = pm.createProject("Demo", File(tmp, "a"))
        val b = pm.importFolder(File(tmp, "Demo").apply { mkdirs(); File(this, "devscenario-project.json").writeText("{}") }).getOrThrow()
        // The folder name Demo clashes with the existing project, so the import gets a numbered
        // name.
        assertEquals("Demo (2)", b.name)

        pm.touchProject(a.id)
        assertEquals(a.id, pm.state.value.selectedName)
        // Deselecting a project that isn't selected leaves the selection alone.
        pm.deselectProject(b.id)
        assertEquals(a.id, pm.selectedIdFlow.value)
        pm.deselectProject(a.id)
        assertNull(pm.selectedIdFlow.value)

        val again = manager()
        // A new manager reads the same state back from disk.
        assertEquals(pm.state.value, again.state.value)
        assertEquals(a.id, again.state.value.selectedName)
        again.clearSelection()
        // The cleared selection is stored too, as yet another manager shows.
        assertNull(manager().state.value.selectedName)
    }
}
