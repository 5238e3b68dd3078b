/*
 * Opens a project for editing. open loads the working folder through FolderFlowStorage into a
 * shared StoreState; the stores edit that state and call save, and save writes the whole state
 * back as one FlowDocument. The ready flag gates every write: it is set only after loading and
 * cleared by clear, which StorageGuard.release calls before a project's directory goes away.
 */
package app.devicesetup

import ge.devtool.app.storage.AppPaths
import java.io.File

/**
 * A registered project, opened: its flows and content loaded from its working folder into one
 * [StoreState], which [items], [nodes] and [view] edit and show. Every change is saved back into
 * the folder, until the project is cleared or let go by [StorageGuard].
 */
class ProjectSession private constructor(private val storage: FlowStorage) : Persister {
    private val state = StoreState()

    /**
     * isReady reads this flag without the lock, so it is volatile so that other threads see a
     * change at once.
     */
    @Volatile
    private var ready = false

    val items = ItemStore(state, this)
    val nodes = NodeStore(state, this)
    val view = NodeStoreView(state, this)

    override val isReady: Boolean get() = ready

    /**
     * save shares its lock with clear, so a save under way finishes before clear empties the
     * state.
     */
    @Synchronized
    override fun save() {
        if (!ready) return
        // The constructor arguments are positional and must follow FlowDocument's field order:
        // flows, items, groups, nodes, documents, variables, current, links.
        storage.save(
            FlowDocument(
                state.flows.value, state.items.value, state.groups.value, state.nodes.value,
                state.documents.value, state.variables.value, state.current.value, state.links.value,
            ),
        )
    }

    /** Empties the state; nothing is saved from then on. */
    @Synchronized
    override fun clear() {
        // The flag is cleared before the state is emptied, so a save triggered by the empty state
        // writes nothing over the folder.
        ready = false
        show(FlowDocument())
    }

    private fun show(document: FlowDocument) {
        state.flows.value = document.flows
        state.items.value = document.items
        state.groups.value = document.groups
        state.nodes.value = document.nodes
        state.documents.value = document.documents
        state.variables.value = document.variables
        state.current.value = document.current
        state.links.value = document.links
    }

    companion object {
        /**
         * Opens [project] from its working folder; its ids file and its legacy `flows_data.json`
         * are in its directory in [projectsDir].
         */
        fun open(project: ProjectRecord, projectsDir: File = AppPaths.projectsDir()): ProjectSession {
            val dir = File(projectsDir, project.id)
            val folder = File(requireNotNull(project.workingDirPath) { "Project ${project.name} has no working folder" })
            val storage = FolderFlowStorage(folder, File(dir, "flow_ids.json"), File(dir, "flows_data.json"))
            return ProjectSession(storage).apply {
                // The loaded document is shown before ready is set, so nothing is saved while
                // loading.
                show(storage.load())
                ready = true
                // This replaces any project StorageGuard held before.
                StorageGuard.hold(this)
            }
        }
    }
}
