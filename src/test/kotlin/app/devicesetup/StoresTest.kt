/*
 * Checks the node and item stores of a ProjectSession and its view. After edits the project is
 * opened again from disk, so each check sees only what was saved. Before each test a project is
 * created in a flows folder that holds one hand-written flow, smoke.json; some tests replace the
 * project file with prepared JSON and reopen it. Nodes form a tree with names unique per parent
 * and carry tags, inline notes and overrides keyed by tag position. Items get keys unique per name
 * and group, plus positions, and carry refs, inlines and overrides keyed the same way. The last
 * test shows the view updating at once and reset letting the project go.
 */
package app.devicesetup

import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StoresTest {
    @TempDir
    lateinit var tmp: File
    private lateinit var project: ProjectRecord
    private lateinit var session: ProjectSession
    /**
     * The project file inside the flows folder; tests write it directly to set up nodes, items and
     * groups.
     */
    private val projectFile get() = File(tmp, "flows/devscenario-project.json")

    @BeforeEach
    fun openProject() {
        System.setProperty(AppPaths.DATA_DIR_PROPERTY, File(tmp, "data").path)
        project = ProjectManager({ _, _ -> }).createProject("Demo", File(tmp, "flows"))
        // Written after the project is created and before it opens, so the session loads it as the
        // only flow.
        File(tmp, "flows/smoke.json").writeText("""{"steps":["launch"]}""")
        session = ProjectSession.open(project)
    }

    /** Opens the project anew from its folder, so each check reads what was saved. */
    private fun reopen() = ProjectSession.open(project).also { session = it }

    @Test
    fun `nodes are added with unique names, renamed, reparented and removed`() {
        val nodes = session.nodes
        // The spaces around the name are trimmed.
        val home = nodes.addNode(" Home ", null)
        // Sibling names clash without regard to case, so "home" gets a numbered name.
        assertEquals("home (2)", nodes.addNode("home", null).name)
        // Blank names are skipped, and a case clash inside the same batch is numbered too.
        val added = nodes.addNodes(listOf("A", "a", " "), home.id)
        assertEquals(listOf("A", "a (2)"), added.map { it.name })

        // Renaming to a name a sibling holds is refused and returns false.
        assertFalse(nodes.renameNode(added[1].id, "A"))
        assertTrue(nodes.renameNode(added[1].id, "B"))
        val other = nodes.addNode("Other", null)
        // "A" is free under Other even though Home has one, because names only need to be unique
        // per parent.
        val moving = nodes.addNodes(listOf("A", "C"), other.id)
        nodes.reparentNodes(moving.map { it.id }, home.id)
        // Removes the node renamed to B above.
        nodes.removeNode(added[1].id)

        val saved = reopen().view.nodes.value
        val names = saved.associate { it.id to it.name }
        assertEquals(
            setOf("Home" to null, "home (2)" to null, "Other" to null, "A" to "Home", "A" to "Other", "C" to "Home"),
            saved.map { it.name to it.parent?.let(names::getValue) }.toSet(),
        )
    }

    @Test
    fun `node tags link, note, move and drop with their overrides and notes`() {
        val nodes = session.nodes
        val flowId = session.view.flows.value.single().id
        val node = nodes.addNode("Checkout", null)
        val target = nodes.addNode("Pay", null)
        nodes.addTag(node.id, "smoke")
        nodes.addFlowLink(node.id, flowId)
        // Linking to an unknown flow here, and linking the node to itself below, must add no tag,
        // as the saved tags show.
        nodes.addFlowLink(node.id, "no-such-flow")
        nodes.addChainLink(node.id, target.id)
        nodes.addChainLink(node.id, node.id)
        // Returns the inline tag itself, which is then the key for its note.
        val inline = nodes.addInlineNode(node.id, " wait ", "hint")
        nodes.setAttribute(node.id, inline, "wait 2s", "hint")
        // A note for an inline tag the node doesn't have is dropped.
        nodes.setAttribute(node.id, "inline::unknown", "x", "hint")
        // Override keys join a tag position and an option name; the tags are smoke, flow, chain
        // and inline, so 0 is smoke and 3 is the inline tag.
        nodes.setOption(node.id, 0, "retries", OverrideValue("3"))
        nodes.setOption(node.id, 3, "timeout", OverrideValue("5"))
        nodes.setOption(node.id, 1, "gone", OverrideValue("1"))
        // A null value removes the override set on the line above.
        nodes.setOption(node.id, 1, "gone", OverrideValue(null))

        // Moving smoke from 0 to 2 gives flow, chain, smoke, inline, so its override moves to
        // "2:retries" and timeout stays at 3.
        nodes.moveTag(node.id, 0, 2)
        var saved = reopen().view.nodes.value.first { it.id == node.id }
        assertEquals(listOf("flow::$flowId", "chain::${target.id}", "smoke", inline), saved.tags)
        assertEquals(mapOf(inline to InlineNote("wait 2s", "hint")), saved.inlineNotes)
        assertEquals(mapOf("2:retries" to OverrideValue("3"), "3:timeout" to OverrideValue("5")), saved.overrides)

        // Removing index 3 drops the inline tag with its note and timeout. Removing index 0 then
        // drops flow, which shifts smoke's override from 2 to 1.
        session.nodes.removeTagAt(node.id, 3)
        session.nodes.removeTagAt(node.id, 0)
        saved = reopen().view.nodes.value.first { it.id == node.id }
        assertEquals(listOf("chain::${target.id}", "smoke"), saved.tags)
        assertEquals(emptyMap(), saved.inlineNotes)
        assertEquals(mapOf("1:retries" to OverrideValue("3")), saved.overrides)
    }

    @Test
    fun `node status, title, text and flags are kept, links not kept merge into the groups`() {
        projectFile.writeText(
            """{"nodes":[{"id":"n1","name":"Login","links":["Smoke","nightly","smoke "]}],
               "groups":[{"key":"nightly","name":"Nightly"}]}""",
        )
        val nodes = reopen().nodes
        nodes.setStatus("n1", ItemStyle("red"))
        nodes.setTitle("n1", "Log in")
        nodes.updateText("n1", "Type the password", "slow")
        nodes.setFlags("n1", setOf("flaky"))
        nodes.removeLinks("n1", listOf("nightly"))

        assertEquals(
            Node("n1", "Login", style = ItemStyle("red"), title = "Log in", text = "Type the password", note = "slow",
                links = listOf("nightly"), flags = setOf("flaky")),
            reopen().view.nodes.value.single(),
        )
        // A group keyed smoke, named Smoke, is expected next to nightly, so the link values
        // "Smoke" and "smoke " end up as a single group.
        assertEquals(listOf(ItemGroup("nightly", "Nightly"), ItemGroup("smoke", "Smoke")), session.view.tags.value)
        // After a null text, the reopened node is expected to have no note at all, neither "slow"
        // nor the note passed here.
        session.nodes.updateText("n1", null, "ignored")
        assertNull(reopen().view.nodes.value.single().note)
    }

    @Test
    fun `items get unique keys in their name and group, and move only where their key is free`() {
        projectFile.writeText("""{"groups":[{"key":"g1","name":"prompts"},{"key":"g2","name":"other"}]}""")
        val items = reopen().items
        val a = items.createItem(" Login ", "prompts", "g1")
        val b = items.createItem("login", "prompts", "g1")
        val c = items.createItem("Login", "prompts", "g2")
        // Keys are unique per name and group without regard to case, and c lands outside g1, so
        // "Login" is free for it at position 0.
        assertEquals(listOf("Login" to 0, "login (2)" to 1, "Login" to 0), listOf(a, b, c).map { it.key to it.position })
        // Group g2 is named other, not prompts, and the item created for prompts with it gets no
        // group key.
        assertNull(c.groupKey)
        // Adding to prompts with g2 adds nothing.
        assertEquals(emptyList(), items.addItems(listOf("x"), "prompts", "g2"))
        val added = items.addItems(listOf("Login", "Pay"), "prompts", "g1")
        // Positions continue after the two items already in g1.
        assertEquals(listOf("Login (3)" to 2, "Pay" to 3), added.map { it.key to it.position })

        val d = items.createItem("Cart", "prompts", null)
        // d has no group, and c holds "Login" there, so "login" clashes without regard to case.
        assertFalse(items.renameItem(d.id, "login"))
        assertTrue(items.renameItem(d.id, "Basket"))
        // In g1, c's key "Login" is taken by a, so c stays ungrouped, while d as Basket moves in
        // at position 4.
        items.regroupItems(listOf(c.id, d.id), "prompts", "g1")
        items.deleteItem(b.id)
        // Pay leaves g1 and takes position 1 in the ungrouped list, after c.
        items.attachItems(listOf(added[1].id), null)

        assertEquals(
            listOf(Triple("Login", "g1", 0), Triple("Login", null, 0), Triple("Login (3)", "g1", 2), Triple("Pay", null, 1), Triple("Basket", "g1", 4)),
            reopen().view.prompts.value.map { Triple(it.key, it.groupKey, it.position) },
        )
    }

    @Test
    fun `item refs, inlines and overrides move together, details and tags are kept`() {
        projectFile.writeText("""{"items":[{"id":"i1","key":"Checkout","name":"prompts","tags":["Smoke","nightly"]}]}""")
        val items = reopen().items
        items.addRef("i1", "login")
        items.addRef("i1", "pay")
        // Returns the inline ref, which is then the key for its note.
        val inline = items.addInline("i1", " note ", "hint")
        items.putAnnotation("i1", inline, "changed", "warn")
        // A note for an unknown inline is dropped.
        items.putAnnotation("i1", "inline::unknown", "x", "warn")
        items.setOverride("i1", 0, "retries", OverrideValue("3"))
        items.setOverride("i1", 2, "shown", OverrideValue("yes"))
        items.setOverride("i1", 1, "gone", OverrideValue("1"))
        items.setOverride("i1", 1, "gone", OverrideValue(null))
        // The refs are login, pay and the inline one; moving 0 to 1 gives pay, login, inline, so
        // retries moves to "1:retries" and shown stays at 2.
        items.moveRef("i1", 0, 1)
        assertEquals(mapOf(inline to InlineNote("changed", "warn")), reopen().view.prompts.value.single().inlines)

        // Removing index 2 drops the inline ref with its note and its shown override; index 9 is
        // out of range and changes nothing.
        session.items.removeRef("i1", 2)
        session.items.removeRef("i1", 9)
        session.items.setStyle("i1", ItemStyle("blue"))
        session.items.setNote("i1", "check totals")
        session.items.setGroup("i1", "Payments")
        session.items.setLink("i1", null, "orphan label")
        session.items.setSelection("i1", setOf("pay"))
        session.items.removeRefs("i1", listOf("nightly"))

        assertEquals(
            StoredItem("i1", "Checkout", "prompts", refs = listOf("pay", "login"), overrides = mapOf("1:retries" to OverrideValue("3")),
                style = ItemStyle("blue"), note = "check totals", groupName = "Payments", tags = listOf("Smoke"), selected = setOf("pay")),
            reopen().view.prompts.value.single(),
        )
        // The stored item keeps only the Smoke tag, and the view's groups list only smoke.
        assertEquals(listOf(ItemGroup("smoke", "Smoke")), session.view.tags.value)
        session.items.setLink("i1", "https://example.test/docs", "Docs")
        assertEquals("Docs", reopen().view.prompts.value.single().linkLabel)
    }

    @Test
    fun `the view shows each change as it is made, reset lets the project go`() {
        val view = session.view
        assertTrue(view.isReady)
        // The flow id is assigned by the session, so it is read from the view itself.
        assertEquals(listOf(FlowItem(view.flows.value.single().id, "smoke", listOf("launch"))), view.flows.value)
        session.nodes.addNode("Home", null)
        assertEquals(listOf("Home"), view.nodes.value.map { it.name })
        // The edit reaches the project file at once, with no separate save call.
        assertTrue(projectFile.readText().contains("\"Home\""))

        // After reset the view is empty, a later edit doesn't reach the file, and reopening shows
        // only what was saved before.
        view.reset()
        assertFalse(view.isReady)
        assertEquals(emptyList(), view.nodes.value)
        session.nodes.addNode("After reset", null)
        assertFalse(projectFile.readText().contains("After reset"))
        assertEquals(listOf("Home"), reopen().view.nodes.value.map { it.name })
    }
}
