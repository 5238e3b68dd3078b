/*
 * Locates the app's data folder and the projects and workspace folders inside it.
 */
package ge.devtool.app.storage

import java.io.File

/**
 * Where the app keeps its data: `~/.devscenario` unless the system property [DATA_DIR_PROPERTY]
 * names another folder. It is read on every access, so setting it moves the data from then on.
 */
object AppPaths {
    const val DATA_DIR_PROPERTY = "devscenario.dataDir"

    /**
     * The property wins when it is set; otherwise the folder is .devscenario under user.home, i.e.
     * ~/.devscenario.
     */
    val dataDir: File
        get() = File(System.getProperty(DATA_DIR_PROPERTY) ?: File(System.getProperty("user.home"), ".devscenario").path)

    /** One directory per project, named by its id. */
    fun projectsDir(): File = File(dataDir, "projects")

    /** Where projects imported from a ZIP get their working folders. */
    fun workspaceDir(): File = File(dataDir, "workspace")
}
