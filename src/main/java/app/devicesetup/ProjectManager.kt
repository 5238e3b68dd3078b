package app.devicesetup

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the project registry ([ProjectsConfig]) and all project lifecycle
 * operations: create, import (folder/ZIP), open, rename, delete.
 *
 * Each project has a directory at `AppPaths.projectsDir()/<id>/`, plus a
 * working directory that is either an existing folder or a fresh one under
 * `AppPaths.workspaceDir()`.
 */
class ProjectManager(
    private val trackEvent: (String, Map<String, Any>) -> Unit,
    dataDir: File = AppPaths.dataDir,
    private val projectsDir: File = AppPaths.projectsDir(),
) {
    private val configStore = ConfigStore(
        filename = "projects.json",
        serializer = ProjectsConfig.serializer(),
        default = ProjectsConfig(),
        dataDir = dataDir,
    )

    val state: StateFlow<ProjectsConfig> = configStore.state

    private val _selectedId = MutableStateFlow<String?>(null)
    val selectedIdFlow: StateFlow<String?> = _selectedId.asStateFlow()

    init {
        // Loading at construction makes state reflect the saved registry before first use.
        configStore.load()
    }

    // ---- create / import ------------------------------------------------

    /**
     * Creates a project at [folder] and writes a fresh manifest
     * (`devscenario-project.json`) into it. The folder must be free.
     */
    fun createProject(name: String, folder: File): ProjectRecord {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Project name must not be blank" }
        require(ProjectFolders.status(folder) == ProjectFolders.Addition.Free) {
            "Folder isn't free: ${folder.absolutePath}"
        }

        folder.mkdirs()
        writeManifest(folder)
        val project = addProject(trimmed, folder)
        // The in-memory selection is separate from the stored selectedName, which addProject
        // already set.
        _selectedId.value = project.id
        trackEvent("project_created", emptyMap())
        return project
    }

    /**
     * Imports a project from a folder that already holds a Dev Scenario
     * project; the folder itself becomes the working directory, nothing is
     * copied. If the folder is already registered, selects that project
     * instead.
     */
    fun importFolder(folder: File): Result<ProjectRecord> = runCatching {
        require(FolderScanner.hasProject(folder)) {
            "No Dev Scenario project in ${folder.absolutePath}"
        }
        // Comparing canonical files lets a relative path or a symlinked path match the registered
        // folder. Records without a working dir never match.
        val canonical = folder.canonicalFile
        val existing = configStore.value.projects.find {
            it.workingDirPath?.let { path -> File(path).canonicalFile } == canonical
        }
        if (existing != null) {
            // An already-registered folder is not added twice. Its record is returned, marked
            // recent and selected, and no import event is tracked.
            return@runCatching existing.also { touchProject(it.id) }
        }
        addProject(uniqueName(canonical.name), canonical).also {
            trackEvent("project_imported", mapOf("source" to "folder"))
        }
    }

    /**
     * Creates a project in the folder that [ProjectLocator] picks for
     * [folder]; fails when it finds none.
     */
    fun registerExistingProject(folder: File): Result<ProjectRecord> = runCatching {
        val canonical = folder.canonicalFile
        val located = ProjectLocator.locate(canonical)
            ?: throw IllegalArgumentException(
                "No project in ${canonical.absolutePath}, " +
                    "and its e2e and devscenario names are taken.",
            )
        // The name comes from the folder passed in, but the project is created in the folder the
        // locator picked. The full path stands in when the folder has no name, as with a
        // filesystem root.
        createProject(uniqueName(canonical.name.ifBlank { canonical.path }), located)
    }

    private fun writeManifest(folder: File) {
        val flows = FolderScanner.split(FlowDocument())
        // getValue throws if the builder yields no manifest entry, and createProject then fails
        // after the folder was already made.
        val manifest = flows.payloads.getValue("devscenario-project.json")
        File(folder, "devscenario-project.json").writeText(manifest)
    }

    fun deselectProject(id: String) {
        // This only clears the selection if it is still this id, so a later selection is not
        // undone.
        if (_selectedId.value == id) _selectedId.value = null
    }

    /** Marks [id] as recently used and selected. */
    fun touchProject(id: String) {
        val now = System.currentTimeMillis()
        val cur = configStore.value
        configStore.save(
            cur.copy(
                projects = cur.projects.map {
                    if (it.id == id) it.copy(updatedAt = now) else it
                },
                selectedName = id,
            ),
        )
    }

    fun clearSelection() {
        configStore.save(configStore.value.copy(selectedName = null))
    }

    fun deleteProject(id: String) {
        // The project's own source folder is user data — never touched.
        StorageGuard.release()
        // A failed delete of the project directory is ignored, and the registry entry is removed
        // anyway.
        runCatching { File(projectsDir, id).deleteRecursively() }
        val cur = configStore.value
        val remaining = cur.projects.filter { it.id != id }
        // The stored selection holds a project id. It is cleared only when it pointed at the
        // deleted project.
        val newSelected = if (cur.selectedName == id) null else cur.selectedName
        configStore.save(ProjectsConfig(remaining, newSelected))
    }

    fun renameProject(id: String, newName: String): Result<ProjectRecord> = runCatching {
        val trimmed = newName.trim()
        require(trimmed.isNotEmpty()) { "Project name must not be blank" }
        val projects = configStore.value.projects
        // The project's own id is excluded, so renaming it to a different casing of its own name
        // is allowed.
        if (projects.any { it.id != id && it.name.equals(trimmed, true) }) {
            throw IllegalArgumentException("A project named $trimmed already exists")
        }
        val project = projects.find { it.id == id }
            ?: throw IllegalArgumentException("No project $id")
        val updated = project.copy(name = trimmed, updatedAt = System.currentTimeMillis())
        val cur = configStore.value
        configStore.save(cur.copy(projects = cur.projects.map { if (it.id == id) updated else it }))
        updated
    }

    fun hasProjectNamed(name: String): Boolean {
        val target = name.trim()
        return configStore.value.projects.any { it.name.equals(target, ignoreCase = true) }
    }

    // ---- import ---------------------------------------------------------

    /**
     * Imports a project ZIP; only its `flows_data.json` is used.
     */
    fun importZip(file: File): Result<ProjectRecord> = runCatching {
        require(file.exists() && file.isFile) { "File not found: ${file.absolutePath}" }

        val zip = ZipFile(file)
        // use closes the archive even when the entry is missing. The thrown error becomes this
        // Result's failure.
        val flowsJson = zip.use {
            val entry = it.getEntry("flows_data.json")
                ?: throw IllegalStateException("Archive does not contain flows_data.json")
            it.getInputStream(entry).use { s -> s.readBytes().toString(Charsets.UTF_8) }
        }

        val baseName = file.nameWithoutExtension.ifBlank { "Imported project" }
        val name = uniqueName(baseName)
        // The imported project gets a fresh working directory under the workspace.
        val workingDir = ProjectFolders.workingDir(AppPaths.workspaceDir(), name)
        workingDir.mkdirs()

        val project = addProject(name, workingDir)

        val projectDir = File(projectsDir, project.id)
        // This relies on addProject having already created the project directory.
        File(projectDir, "flows_data.json").writeText(flowsJson)

        trackEvent("project_imported", mapOf("source" to "zip"))
        project
    }

    /** First of [name], "[name] (2)", "[name] (3)", ... that's free. */
    private fun uniqueName(name: String): String =
        // The check is case-insensitive. Example: with "Demo" and "demo (2)" taken, this returns
        // "Demo (3)".
        NameGenerator.uniqueName(name, ::hasProjectNamed)

    // ---- internal -------------------------------------------------------

    private fun addProject(name: String, workingDir: File): ProjectRecord {
        val now = System.currentTimeMillis()
        val project = ProjectRecord(
            id = UUID.randomUUID().toString(),
            name = name,
            createdAt = now,
            updatedAt = now,
            workingDirPath = workingDir.absolutePath,
        )

        // The directory must exist before the working dir is linked into it.
        File(projectsDir, project.id).mkdirs()
        ProjectFolders.link(project.id, workingDir, projectsDir)

        val cur = configStore.value
        configStore.save(
            cur.copy(
                projects = cur.projects + project,
                selectedName = project.id,
            ),
        )
        return project
    }
}
