/*
 * Naming and ordering rules that the stores share when adding, renaming, moving and reordering
 * entries. New items and nodes get names made unique by uniqueName, checked against findConflict,
 * which compares names within one scope ignoring case. ReorderHelper keeps per-entry overrides
 * with their entries when a list is reordered. GroupMerger adds groups for names it hasn't seen.
 */
package app.devicesetup

import java.util.UUID

object NameGenerator {
    /** First of [base], "[base] (2)", "[base] (3)", ... that [taken] refuses. */
    fun uniqueName(base: String, taken: (String) -> Boolean): String {
        // Tries numbers from 2 upward, e.g. with Login and Login (2) taken it returns Login (3).
        if (!taken(base)) return base
        var i = 2
        while (taken("$base ($i)")) i++
        return "$base ($i)"
    }

    /** The item other than [exceptId] whose key, in the same name and group, is [candidate] in any case. */
    fun findConflict(
        items: List<StoredItem>,
        name: String,
        groupKey: String?,
        candidate: String,
        exceptId: String? = null,
    ): StoredItem? = items.firstOrNull {
        // Only the candidate is trimmed; stored keys are compared as they are.
        it.id != exceptId && it.name == name && it.groupKey == groupKey && it.key.equals(candidate.trim(), ignoreCase = true)
    }

    /** The node other than [exceptId] under [parent] named [candidate] in any case. */
    fun findConflict(nodes: List<Node>, parent: String?, candidate: String, exceptId: String? = null): Node? =
        nodes.firstOrNull { it.id != exceptId && it.parent == parent && it.name.equals(candidate.trim(), ignoreCase = true) }
}

object ItemFactory {
    /** New items for the non-blank [names], keys unique within [name] and [groupKey], placed as createItem places one. */
    fun create(items: List<StoredItem>, names: List<String>, name: String, groupKey: String?): List<StoredItem> {
        // Ungrouped items all get position 0. Grouped ones continue after the group's highest
        // position, e.g. positions 0 to 2 give new items 3, 4 and so on, and an empty group starts
        // at 0.
        var position = if (groupKey == null) 0 else (items.filter { it.groupKey == groupKey }.maxOfOrNull { it.position } ?: -1) + 1
        return names.map { it.trim() }.filter { it.isNotEmpty() }.fold(emptyList()) { created, raw ->
            val key = NameGenerator.uniqueName(raw) { NameGenerator.findConflict(items + created, name, groupKey, it) != null }
            created + StoredItem(UUID.randomUUID().toString(), key, name, groupKey, if (groupKey == null) 0 else position++)
        }
    }

    /** New nodes under [parent] for the non-blank [names], named uniquely among their siblings. */
    fun create(nodes: List<Node>, names: List<String>, parent: String): List<Node> =
        names.map { it.trim() }.filter { it.isNotEmpty() }.fold(emptyList()) { created, raw ->
            val name = NameGenerator.uniqueName(raw) { NameGenerator.findConflict(nodes + created, parent, it) != null }
            created + Node(UUID.randomUUID().toString(), name, parent)
        }
}

/** Which entries may move between groups: two entries in one group never share a key, in any case. */
class ItemIndex<T>(
    private val items: List<T>,
    private val keyOf: (T) -> String,
    private val groupOf: (T) -> Any?,
) {
    /**
     * Entries are compared by equality, and a null target stands for the ungrouped entries. For
     * example, moving Login into a group that holds login is refused.
     */
    fun canMove(item: T, target: Any?): Boolean =
        items.none { it != item && groupOf(it) == target && keyOf(it).equals(keyOf(item), ignoreCase = true) }
}

object ReorderHelper {
    /**
     * Moves the overrides, keyed by index in [old], to their entries' indices in [new]; those of
     * entries no longer there are dropped. The n-th occurrence of a value in [old] is its n-th in [new].
     */
    fun remapOverrides(old: List<String>, overrides: Map<String, OverrideValue>, new: List<String>): Map<String, OverrideValue> {
        // Each value in new maps to the queue of its indices, e.g. new [a, a, b] gives a → [0, 1]
        // and b → [2].
        val free = new.indices.groupBy { new[it] }.mapValues { ArrayDeque(it.value) }
        // moved[i] is where old[i] now sits: old [a, b, a] with the queues above gives [0, 2, 1].
        // A value missing from new gives null.
        val moved = old.map { free[it]?.removeFirstOrNull() }
        return overrides.entries.mapNotNull { (key, value) ->
            val to = key.substringBefore(':').toIntOrNull()?.let { moved.getOrNull(it) } ?: return@mapNotNull null
            OverrideKeys.keyFor(to, key.substringAfter(':')) to value
        }.toMap()
    }
}

object GroupMerger {
    /** [groups], then a group for each of [names] whose key, by [groupKeys], none has yet. */
    fun merge(groups: List<ItemGroup>, names: List<String>, groupKeys: (String) -> String): List<ItemGroup> =
        names.fold(groups) { merged, name ->
            val key = groupKeys(name)
            // Names are stored trimmed, and a name whose key repeats an earlier one in names is
            // skipped as well.
            if (merged.any { it.key == key }) merged else merged + ItemGroup(key, name.trim())
        }
}
