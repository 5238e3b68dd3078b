/*
 * Applies each edit to the shared node list by building a new list and assigning it to
 * state.nodes, then asks the persister to save. Edits replace the whole list rather than changing
 * it in place, so observers of the flow get one new value per edit. Tags hold prefixed references
 * ("flow::", "chain::", "inline::"), and inline notes are keyed by the same tag string, so
 * removing or moving tags must keep notes and overrides in step. removeLinks also writes
 * state.groups. Most methods save even when no node has the id; reparentNodes and addNodes skip
 * the save when nothing changed.
 */
package app.devicesetup

import java.util.UUID

class NodeStore internal constructor(
    private val state: StoreState,
    private val persistence: Persister
) : NodeEditor {
    override fun addNode(title: String, parent: String?): Node {
        // The title is trimmed before uniqueTitle checks it against nodes under the same parent,
        // and the node gets a random UUID id.
        val node = Node(
            id = UUID.randomUUID().toString(),
            name = uniqueTitle(title.trim(), parent),
            parent = parent,
        )
        // uniqueTitle reads state.nodes.value, so the name is settled before this node joins the
        // list.
        state.nodes.value = state.nodes.value + node
        persistence.save()
        return node
    }

    override fun addNodes(names: List<String>, parent: String): List<Node> {
        val created = ItemFactory.create(
            state.nodes.value,
            names,
            parent
        )
        // An empty result returns without assigning the list or saving.
        if (created.isEmpty()) return created
        state.nodes.value = state.nodes.value + created
        persistence.save()
        return created
    }

    override fun removeNode(id: String) {
        state.nodes.value = state.nodes.value.filterNot { it.id == id }
        persistence.save()
    }

    override fun renameNode(id: String, name: String): Boolean {
        val nodes = state.nodes.value
        // An unknown id is reported as true, with no change and no save.
        val node = nodes.firstOrNull { it.id == id } ?: return true
        // When findConflict reports a clash under the node's parent, this returns false and leaves
        // the list untouched.
        if (NameGenerator.findConflict(nodes, node.parent, name, id) != null) return false
        state.nodes.value = nodes.map { if (it.id == id) it.copy(name = name.trim()) else it }
        persistence.save()
        return true
    }

    /**
     * uniqueName gets a predicate that asks whether a candidate name clashes under parent in the
     * current list.
     */
    private fun uniqueTitle(base: String, parent: String?): String =
        NameGenerator.uniqueName(base) { NameGenerator.findConflict(state.nodes.value, parent, it) != null }

    override fun reparentNodes(ids: Collection<String>, parent: String) {
        // Duplicate ids collapse in the set, and an empty set returns before the index is built.
        val set = ids.toHashSet()
        if (set.isEmpty()) return
        var changed = false
        // The index is built once from the list as it was before this batch, so each canMove check
        // sees the original parents, not moves made earlier in the loop.
        val index = ItemIndex(state.nodes.value, { it.name }, { it.parent })
        state.nodes.value = state.nodes.value.map { node ->
            if (node.id !in set || node.parent == parent) return@map node
            if (!index.canMove(node, parent)) node
            else {
                changed = true
                node.copy(parent = parent)
            }
        }
        // The save happens only when at least one node actually moved.
        if (changed) persistence.save()
    }

    override fun addTag(id: String, tag: String) {
        state.nodes.value = state.nodes.value.map {
            if (it.id == id) it.copy(tags = it.tags + tag) else it
        }
        persistence.save()
    }

    override fun addFlowLink(id: String, flowId: String) {
        // An unknown flow id adds no tag and skips the save.
        if (state.flows.value.none { it.id == flowId }) return
        // For flowId "f1" the tag is "flow::f1"; because tags are appended, the same link can
        // appear twice.
        val tag = "flow::$flowId"
        state.nodes.value = state.nodes.value.map {
            if (it.id == id) it.copy(tags = it.tags + tag) else it
        }
        persistence.save()
    }

    override fun addChainLink(id: String, targetId: String) {
        // Self-links and missing targets are ignored without saving.
        if (id == targetId) return
        if (state.nodes.value.none { it.id == targetId }) return
        val tag = "chain::$targetId"
        state.nodes.value = state.nodes.value.map {
            if (it.id == id) it.copy(tags = it.tags + tag) else it
        }
        persistence.save()
    }

    override fun addInlineNode(id: String, text: String, kind: String): String {
        // One key serves as both the new tag and the inlineNotes key, which lets removeTagAt drop
        // the note along with its tag; the key is returned even when no node has id.
        val key = "inline::${UUID.randomUUID()}"
        val note = InlineNote(text.trim(), kind)
        state.nodes.value = state.nodes.value.map {
            if (it.id == id) {
                it.copy(tags = it.tags + key, inlineNotes = it.inlineNotes + (key to note))
            } else {
                it
            }
        }
        persistence.save()
        return key
    }

    override fun setAttribute(id: String, noteKey: String, text: String, kind: String) {
        val note = InlineNote(text.trim(), kind)
        state.nodes.value = state.nodes.value.map {
            // Only an existing note key is replaced, so this never creates a note.
            if (it.id == id && noteKey in it.inlineNotes) {
                it.copy(inlineNotes = it.inlineNotes + (noteKey to note))
            } else {
                it
            }
        }
        persistence.save()
    }

    override fun removeTagAt(id: String, index: Int) {
        state.nodes.value = state.nodes.value.map { node ->
            if (node.id != id || index !in node.tags.indices) return@map node
            val removed = node.tags[index]
            val tags = node.tags.toMutableList().apply { removeAt(index) }
            // An inline note is dropped once no tag refers to it anymore
            val notes = if (InlineKinds.isInline(removed) && removed !in tags) {
                node.inlineNotes - removed
            } else {
                node.inlineNotes
            }
            node.copy(
                tags = tags,
                inlineNotes = notes,
                overrides = ReorderHelper.remapOverrides(node.tags, node.overrides, tags)
            )
        }
        persistence.save()
    }

    override fun moveTag(id: String, from: Int, to: Int) {
        state.nodes.value = state.nodes.value.map { node ->
            if (node.id != id) return@map node
            val tags = node.tags.toMutableList()
            // For tags [a,b,c] with from 0 and to 2, removeAt gives [b,c] and add(2,a) gives
            // [b,c,a]; indexes out of range leave the order as it is, but the node is still copied
            // and saved.
            if (from in tags.indices && to in tags.indices) tags.add(to, tags.removeAt(from))
            node.copy(tags = tags, overrides = ReorderHelper.remapOverrides(node.tags, node.overrides, tags))
        }
        persistence.save()
    }

    override fun setOption(id: String, index: Int, name: String, value: OverrideValue) {
        val key = OverrideKeys.keyFor(index, name)
        state.nodes.value = state.nodes.value.map { node ->
            if (node.id != id) return@map node
            val map = node.overrides.toMutableMap().apply {
                // An unset value removes the key instead of storing it, so the map holds only real
                // overrides.
                if (value.isUnset()) remove(key) else put(key, value)
            }
            node.copy(overrides = map)
        }
        persistence.save()
    }

    override fun setStatus(id: String, style: ItemStyle?) {
        state.nodes.value = state.nodes.value.map {
            if (it.id == id) it.copy(style = style) else it
        }
        persistence.save()
    }

    override fun setTitle(id: String, title: String?) {
        state.nodes.value = state.nodes.value.map {
            if (it.id == id) it.copy(title = title) else it
        }
        persistence.save()
    }

    override fun updateText(id: String, text: String?, note: String?) {
        state.nodes.value = state.nodes.value.map {
            // A null text also clears the note, so a note is kept only alongside non-null text.
            if (it.id == id) it.copy(text = text, note = if (text != null) note else null) else it
        }
        persistence.save()
    }

    override fun removeLinks(id: String, links: List<String>) {
        // This falls back to an empty list when no node has id.
        val before = state.nodes.value.firstOrNull { it.id == id }?.links ?: emptyList()
        // Links no longer kept on the node are merged back into the groups
        val next = before - links.toSet()
        state.nodes.value = state.nodes.value.map {
            if (it.id == id) it.copy(links = links) else it
        }
        // Groups are written after the nodes, so the two flows update one after the other.
        state.groups.value = GroupMerger.merge(state.groups.value, next, state.groupKeys)
        persistence.save()
    }

    override fun setFlags(id: String, flags: Set<String>) {
        state.nodes.value = state.nodes.value.map {
            if (it.id == id) it.copy(flags = flags) else it
        }
        persistence.save()
    }
}
