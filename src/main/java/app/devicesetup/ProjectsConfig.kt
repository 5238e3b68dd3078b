/*
 * Keeps the registry of projects and the rules for their working folders. A new project takes a
 * free folder, found by ProjectLocator or made by ProjectFolders.workingDir. Its directory under
 * the projects folder points at that folder through working_dir.txt, which SafeFileWriter writes.
 * StorageGuard holds the one open project so that it can be cleared before that directory is
 * removed.
 */
package app.devicesetup

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable

/** The project registry, `projects.json`. [selectedName] holds the selected project's id. */
@Serializable
data class ProjectsConfig(
    val projects: List<ProjectRecord> = emptyList(),
    val selectedName: String? = null,
)

@Serializable
data class ProjectRecord(
    val id: String,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    val workingDirPath: String? = null,
)

/** Where a project's working folder may be and how a project's directory points at it. */
object ProjectFolders {
    /**
     * An existing plain file lists as null, and so it counts as Taken.
     */
    enum class Addition { Free, Taken }

    /** A folder that doesn't exist yet, or is empty, is free for a new project. */
    fun status(folder: File): Addition =
        if (!folder.exists() || folder.list()?.isEmpty() == true) Addition.Free else Addition.Taken

    /** A new folder in [workspaceDir] named after [name], with a number added while the name is taken. */
    fun workingDir(workspaceDir: File, name: String): File {
        // Characters not allowed in Windows file names become underscores, e.g. a:b becomes a_b.
        val base = name.replace(Regex("""[\\/:*?"<>|]"""), "_")
        // A taken name gains a number: if Smoke and Smoke (2) exist, the result is Smoke (3).
        return File(workspaceDir, NameGenerator.uniqueName(base) { File(workspaceDir, it).exists() })
    }

    /**
     * Links the project's directory to its working folder by a file holding the folder's path. A
     * symbolic link would lead a recursive delete of the project's directory into the user's folder.
     */
    fun link(id: String, workingDir: File, projectsDir: File) {
        // SafeFileWriter creates the project's directory if it doesn't exist yet.
        SafeFileWriter.write(File(File(projectsDir, id), "working_dir.txt"), workingDir.absolutePath + "\n")
    }
}

object ProjectLocator {
    /** The free `e2e` or `devscenario` folder in [folder], in that order, or null when both are taken. */
    fun locate(folder: File): File? =
        listOf("e2e", "devscenario").map { File(folder, it) }
            .firstOrNull { ProjectFolders.status(it) == ProjectFolders.Addition.Free }
}

/** Holds the open project, so that it can be let go before its directory is deleted. */
object StorageGuard {
    /**
     * This field is only changed under this object's lock.
     */
    private var open: Persister? = null

    @Synchronized
    internal fun hold(persister: Persister) {
        open = persister
    }

    /** Lets go of the open project: it is cleared and writes nothing more. */
    @Synchronized
    fun release() {
        // Clearing first stops the project from writing into a directory that is about to be
        // deleted.
        open?.clear()
        open = null
    }
}

object SafeFileWriter {
    /** Writes [text] to a temporary file beside [file], then moves it over [file] in one step. */
    fun write(file: File, text: String) {
        // The temporary file is made in the same directory so that the move stays on one file
        // system and can be atomic.
        val dir = file.absoluteFile.parentFile.apply { mkdirs() }
        val temporary = File.createTempFile(".${file.name}.", ".tmp", dir)
        try {
            temporary.writeText(text)
            // ATOMIC_MOVE either replaces the file whole or throws, so a reader never sees
            // half-written text.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            temporary.delete()
        }
    }
}
