/*
 * Holds the open project's content as StateFlows, along with the interfaces and data types that
 * the stores and views work with. Each flow holds an immutable value that is replaced whole, so
 * observers see every change. ProjectSession fills the flows from the loaded document and writes
 * them back through Persister.save. Items and nodes keep per-entry overrides in maps keyed by
 * OverrideKeys as index:name, which ReorderHelper remaps when a list is reordered.
 */
package app.devicesetup

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** The open project's content, shared by [ItemStore], [NodeStore] and [NodeStoreView]. */
class StoreState {
    /**
     * Every flow stays empty until ProjectSession shows a loaded document.
     */
    val items = MutableStateFlow<List<StoredItem>>(emptyList())
    val groups = MutableStateFlow<List<ItemGroup>>(emptyList())
    val nodes = MutableStateFlow<List<Node>>(emptyList())
    val flows = MutableStateFlow<List<FlowItem>>(emptyList())
    val documents = MutableStateFlow<List<Document>>(emptyList())
    val variables = MutableStateFlow<List<Variable>>(emptyList())
    val current = MutableStateFlow(Document())
    val links = MutableStateFlow<List<Link>>(emptyList())

    /** The key of the group a name is merged into: names that differ only in case or blanks share one. */
    val groupKeys: (String) -> String = { it.trim().lowercase() }
}

/** Keeps the state that the stores change. */
interface Persister {
    /**
     * ProjectSession's save writes nothing until isReady is true.
     */
    fun save()

    val isReady: Boolean

    /**
     * After clear, ProjectSession's save writes nothing.
     */
    fun clear()
}

interface ItemStoreApi {
    fun createItem(rawName: String, name: String, groupKey: String?): StoredItem
    fun addItems(list: List<String>, name: String, groupKey: String?): List<StoredItem>
    fun renameItem(id: String, newName: String): Boolean
    fun deleteItem(id: String)
    fun addRef(id: String, ref: String)
    fun addInline(id: String, text: String, kind: String): String
    fun putAnnotation(id: String, key: String, text: String, kind: String)
    fun removeRef(id: String, index: Int)
    fun moveRef(id: String, from: Int, to: Int)
    fun setOverride(id: String, index: Int, key: String, overrideValue: OverrideValue)
    fun setStyle(id: String, style: ItemStyle?)
    fun setNote(id: String, note: String?)
    fun setGroup(id: String, groupName: String?)
    fun removeRefs(id: String, refs: List<String>)
    fun setLink(id: String, linkTarget: String?, linkLabel: String?)
    fun setSelection(id: String, selected: Set<String>)
    fun regroupItems(ids: Collection<String>, name: String, groupKey: String?)
    fun attachItems(ids: Collection<String>, groupKey: String?)
}

interface NodeEditor {
    fun addNode(title: String, parent: String?): Node
    fun addNodes(names: List<String>, parent: String): List<Node>
    fun removeNode(id: String)
    fun renameNode(id: String, name: String): Boolean
    fun reparentNodes(ids: Collection<String>, parent: String)
    fun addTag(id: String, tag: String)
    fun addFlowLink(id: String, flowId: String)
    fun addChainLink(id: String, targetId: String)
    fun addInlineNode(id: String, text: String, kind: String): String
    fun setAttribute(id: String, noteKey: String, text: String, kind: String)
    fun removeTagAt(id: String, index: Int)
    fun moveTag(id: String, from: Int, to: Int)
    fun setOption(id: String, index: Int, name: String, value: OverrideValue)
    fun setStatus(id: String, style: ItemStyle?)
    fun setTitle(id: String, title: String?)
    fun updateText(id: String, text: String?, note: String?)
    fun removeLinks(id: String, links: List<String>)
    fun setFlags(id: String, flags: Set<String>)
}

interface NodeQueries {
    val documents: StateFlow<List<Document>>
    val variables: StateFlow<List<Variable>>
    val flows: StateFlow<List<FlowItem>>
    val current: StateFlow<Document>
    val prompts: StateFlow<List<StoredItem>>
    val tags: StateFlow<List<ItemGroup>>
    val nodes: StateFlow<List<Node>>
    val links: StateFlow<List<Link>>
}

interface NodeStatus {
    val isReady: Boolean
    fun reset()
}

/**
 * Items made by ItemFactory have a key that is unique within one name and groupKey, ignoring case.
 * position orders items within a group, and every ungrouped item gets 0.
 */
@Serializable
data class StoredItem(
    val id: String,
    val key: String,
    val name: String,
    val groupKey: String? = null,
    val position: Int = 0,
    val refs: List<String> = emptyList(),
    val inlines: Map<String, InlineNote> = emptyMap(),
    val overrides: Map<String, OverrideValue> = emptyMap(),
    val style: ItemStyle? = null,
    val note: String? = null,
    val groupName: String? = null,
    val tags: List<String> = emptyList(),
    val linkTarget: String? = null,
    val linkLabel: String? = null,
    val selected: Set<String> = emptySet(),
)

/**
 * ItemFactory keeps sibling names under one parent distinct, ignoring case. overrides use
 * OverrideKeys keys.
 */
@Serializable
data class Node(
    val id: String,
    val name: String,
    val parent: String? = null,
    val tags: List<String> = emptyList(),
    val inlineNotes: Map<String, InlineNote> = emptyMap(),
    val overrides: Map<String, OverrideValue> = emptyMap(),
    val style: ItemStyle? = null,
    val title: String? = null,
    val text: String? = null,
    val note: String? = null,
    val links: List<String> = emptyList(),
    val flags: Set<String> = emptySet(),
)

/** A test flow: its steps, in order. */
@Serializable
data class FlowItem(val id: String = "", val name: String = "", val steps: List<String> = emptyList())

/**
 * When merged by GroupMerger, key is the groupKeys form of the name, e.g. the name " Smoke " has
 * the key smoke.
 */
@Serializable
data class ItemGroup(val key: String, val name: String)

/**
 * The defaults let StoreState start with an empty current document.
 */
@Serializable
data class Document(val id: String = "", val name: String = "")

@Serializable
data class Variable(val name: String, val value: String = "")

@Serializable
data class Link(val from: String, val to: String)

@Serializable
data class ItemStyle(val color: String)

@Serializable
data class InlineNote(val text: String, val kind: String)

/** A value set for one entry of a list; a null value unsets it. */
@Serializable
data class OverrideValue(val value: String? = null) {
    fun isUnset(): Boolean = value == null
}

object InlineKinds {
    /**
     * Inline note keys begin with this prefix, so they can share one list with plain references.
     */
    private const val PREFIX = "inline::"

    /** Whether [ref] is the key of an inline note rather than a reference. */
    fun isInline(ref: String): Boolean = ref.startsWith(PREFIX)
}

/**
 * keyFor(2, "color") gives 2:color, and ReorderHelper reads the index back from the part before
 * the colon.
 */
object OverrideKeys {
    /** The key of the override [name] of the list entry at [index]. */
    fun keyFor(index: Int, name: String): String = "$index:$name"
}
