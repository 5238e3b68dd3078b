/*
 * Exposes the shared store state as read-only StateFlows and passes readiness and reset through to
 * the persister. Each flow wraps the same mutable flow that NodeStore assigns, so edits made there
 * appear here without copying.
 */
package app.devicesetup

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NodeStoreView internal constructor(
    private val state: StoreState,
    private val persistence: Persister
) : NodeQueries, NodeStatus {
    override val documents: StateFlow<List<Document>> = state.documents.asStateFlow()
    override val variables: StateFlow<List<Variable>> = state.variables.asStateFlow()
    override val flows: StateFlow<List<FlowItem>> = state.flows.asStateFlow()
    override val current: StateFlow<Document> = state.current.asStateFlow()
    override val prompts: StateFlow<List<StoredItem>> = state.items.asStateFlow()
    override val tags: StateFlow<List<ItemGroup>> = state.groups.asStateFlow()
    override val nodes: StateFlow<List<Node>> = state.nodes.asStateFlow()
    override val links: StateFlow<List<Link>> = state.links.asStateFlow()

    /**
     * This is read from the persister on every access and is not cached.
     */
    override val isReady: Boolean get() = persistence.isReady

    /**
     * Clearing goes straight to the persister.
     */
    override fun reset() = persistence.clear()
}
