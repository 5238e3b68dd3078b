/*
 * Keeps the item list and group list held in the shared StoreState and changes them by assigning a
 * whole new list value, never by editing one in place. Each mutating path calls Persister.save
 * after the state assignment. Most per-item setters go through updateItems, which copies the item
 * with the matching id. A group key counts only when a group with that key also carries the same
 * name. Order inside a group comes from a position counter that starts one past the highest
 * existing position.
 */
package app.devicesetup

import java.util.UUID

/** Mutations of the stored item list, persisted through [Persister]. */
class ItemStore(
    private val state: StoreState,
    private val persister: Persister,
) : ItemStoreApi {
    override fun createItem(rawName: String, name: String, groupKey: String?): StoredItem {
        // A key that matches no group of this name falls back to no group rather than failing, so
        // the item is still created.
        val resolvedGroup = groupKey?.takeIf { key -> state.groups.value.any { it.key == key && it.name == name } }
        val id = UUID.randomUUID().toString()
        // The raw name is trimmed before NameGenerator looks for a free key. Candidates are
        // checked only against items with the same name and resolved group.
        val key = uniqueName(rawName.trim(), name, resolvedGroup)
        // Ungrouped items always get position 0. A grouped item goes after the highest position in
        // its group, so positions 0 and 2 give 3, and an empty group gives -1 + 1 = 0.
        val position = if (resolvedGroup == null) {
            0
        } else {
            (state.items.value.filter { it.groupKey == resolvedGroup }.maxOfOrNull { it.position } ?: -1) + 1
        }
        val item = StoredItem(
            id = id,
            key = key,
            name = name,
            groupKey = resolvedGroup,
            position = position,
        )
        state.items.value = state.items.value + item
        persister.save()
        return item
    }

    override fun addItems(list: List<String>, name: String, groupKey: String?): List<StoredItem> {
        // Unlike createItem, an unmatched group key rejects the whole batch, and nothing is saved.
        if (groupKey != null && state.groups.value.none { it.key == groupKey && it.name == name }) {
            return emptyList()
        }
        val added = ItemFactory.create(state.items.value, list, name, groupKey)
        // Skips the save when the factory produced nothing.
        if (added.isEmpty()) return added
        state.items.value = state.items.value + added
        persister.save()
        return added
    }

    override fun renameItem(id: String, newName: String): Boolean {
        // An unknown id is reported as success without touching state or saving.
        val item = state.items.value.firstOrNull { it.id == id } ?: return true
        if (NameGenerator.findConflict(state.items.value, item.name, item.groupKey, newName, id) != null) return false
        // Only the key changes, and it is stored trimmed.
        updateItems { if (it.id == id) it.copy(key = newName.trim()) else it }
        return true
    }

    override fun deleteItem(id: String) {
        state.items.value = state.items.value.filter { it.id != id }
        persister.save()
    }

    override fun addRef(id: String, ref: String) {
        updateItems { if (it.id == id) it.copy(refs = it.refs + ref) else it }
    }

    override fun addInline(id: String, text: String, kind: String): String {
        // The generated key goes both into refs and into inlines, which links the two. Callers
        // need the returned key to edit the note later with putAnnotation.
        val key = "inline::" + UUID.randomUUID().toString()
        updateItems {
            if (it.id == id) {
                it.copy(
                    refs = it.refs + key,
                    inlines = it.inlines + (key to InlineNote(text.trim(), kind)),
                )
            } else {
                it
            }
        }
        return key
    }

    override fun putAnnotation(id: String, key: String, text: String, kind: String) {
        updateItems {
            // Keys not already in inlines are ignored, so this never adds a ref. The save still
            // runs.
            if (it.id == id && it.inlines.containsKey(key)) {
                it.copy(inlines = it.inlines + (key to InlineNote(text.trim(), kind)))
            } else {
                it
            }
        }
    }

    override fun removeRef(id: String, index: Int) {
        updateItems { item ->
            if (item.id != id) return@updateItems item
            // getOrNull makes an out-of-range index a no-op on refs while the copy still happens.
            val removed = item.refs.getOrNull(index)
            val refs = item.refs.toMutableList().also { if (removed != null) it.removeAt(index) }
            item.copy(
                refs = refs,
                inlines = if (removed != null && InlineKinds.isInline(removed)) item.inlines - removed else item.inlines,
                overrides = ReorderHelper.remapOverrides(item.refs, item.overrides, refs),
            )
        }
    }

    override fun moveRef(id: String, from: Int, to: Int) {
        updateItems { item ->
            if (item.id != id) return@updateItems item
            val list = item.refs.toMutableList()
            // The ref is removed first, then inserted at the target index of the shorter list. For
            // example, [a,b,c] moved from 0 to 2 gives [b,c,a]. Any out-of-range index leaves the
            // order unchanged.
            if (from in list.indices && to in list.indices) list.add(to, list.removeAt(from))
            item.copy(refs = list, overrides = ReorderHelper.remapOverrides(item.refs, item.overrides, list))
        }
    }

    override fun setOverride(id: String, index: Int, key: String, overrideValue: OverrideValue) {
        val overrideKey = OverrideKeys.keyFor(index, key)
        updateItems { item ->
            if (item.id == id) {
                val map = item.overrides.toMutableMap()
                // An unset value deletes the entry instead of being stored.
                if (overrideValue.isUnset()) {
                    map.remove(overrideKey)
                } else {
                    map[overrideKey] = overrideValue
                }
                item.copy(overrides = map)
            } else {
                item
            }
        }
    }

    override fun setStyle(id: String, style: ItemStyle?) {
        updateItems { if (it.id == id) it.copy(style = style) else it }
    }

    override fun setNote(id: String, note: String?) {
        updateItems { if (it.id == id) it.copy(note = note) else it }
    }

    override fun setGroup(id: String, groupName: String?) {
        updateItems { if (it.id == id) it.copy(groupName = groupName) else it }
    }

    override fun removeRefs(id: String, refs: List<String>) {
        // Works on the item's tags, not its refs. An unknown id yields an empty tag set, but
        // groups are still merged with it.
        val tags = state.items.value.firstOrNull { it.id == id }?.tags.orEmpty()
        val remaining = tags - refs.toSet()
        state.items.value = state.items.value.map { if (it.id == id) it.copy(tags = remaining) else it }
        // Groups are rebuilt from the remaining tags after the item update, and then both are
        // saved once.
        state.groups.value = GroupMerger.merge(state.groups.value, remaining, state.groupKeys)
        persister.save()
    }

    override fun setLink(id: String, linkTarget: String?, linkLabel: String?) {
        // The label is only kept together with a target.
        updateItems {
            if (it.id == id) {
                it.copy(linkTarget = linkTarget, linkLabel = if (linkTarget != null) linkLabel else null)
            } else {
                it
            }
        }
    }

    override fun setSelection(id: String, selected: Set<String>) {
        updateItems { if (it.id == id) it.copy(selected = selected) else it }
    }

    override fun regroupItems(ids: Collection<String>, name: String, groupKey: String?) {
        val set = ids.toHashSet()
        if (set.isEmpty()) return
        val resolved = groupKey?.takeIf { k -> state.groups.value.any { it.key == k && it.name == name } }
        // New positions continue after the highest position among items already in the target that
        // are not being moved. With 0 and 1 present, two moved items get 2 and 3.
        var position = (
            state.items.value.filter { it.name == name && it.groupKey == resolved && it.id !in set }
                .maxOfOrNull { it.position } ?: -1
            ) + 1
        // Built before the map runs, so canMove sees the list as it was before any item moved.
        val index = createIndex()
        var changed = false
        state.items.value = state.items.value.map { item ->
            if (item.id !in set || (item.name == name && item.groupKey == resolved)) return@map item
            if (!index.canMove(item, name to resolved)) return@map item
            changed = true
            item.copy(name = name, groupKey = resolved, position = position++)
        }
        // Saves only if at least one item actually moved.
        if (changed) persister.save()
    }

    override fun attachItems(ids: Collection<String>, groupKey: String?) {
        if (ids.isEmpty()) return
        // `?: return` aborts if the target group key has no matching group.
        val groupName = groupKey?.let { k -> state.groups.value.firstOrNull { it.key == k }?.name ?: return }
        // With a target group, only ids whose item shares that group's name are kept. With no
        // group, every id is kept.
        val chosen = ids.filter { id ->
            groupKey == null || state.items.value.any { it.id == id && it.name == groupName }
        }
        val set = chosen.toHashSet()
        if (set.isEmpty()) return
        // Unlike regroupItems, the position base filters on group key alone, not name.
        var position = (
            state.items.value.filter { it.groupKey == groupKey && it.id !in set }
                .maxOfOrNull { it.position } ?: -1
            ) + 1
        val index = createIndex()
        state.items.value = state.items.value.map { item ->
            if (item.id !in set || !index.canMove(item, item.name to groupKey)) return@map item
            item.copy(groupKey = groupKey, position = position++)
        }
        // Saves even when canMove refused every item.
        persister.save()
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun updateItems(transform: (StoredItem) -> StoredItem) {
        // Maps every item and saves even when no id matched.
        state.items.value = state.items.value.map(transform)
        persister.save()
    }

    private fun uniqueName(base: String, name: String, groupKey: String?): String =
        NameGenerator.uniqueName(base) { candidate -> hasConflict(name, groupKey, candidate) }

    private fun hasConflict(name: String, groupKey: String?, candidate: String): Boolean =
        NameGenerator.findConflict(state.items.value, name, groupKey, candidate) != null

    /**
     * The index identifies items by key and their group by the (name, groupKey) pair.
     */
    private fun createIndex(): ItemIndex<StoredItem> = ItemIndex(
        items = state.items.value,
        keyOf = { it.key },
        groupOf = { it.name to it.groupKey },
    )
}
