/*
 * Checks ProjectContentFile, which reads and writes one serialized value in a file, falls back to
 * a default, and can fill a missing file from a seed file. The tests show that the seed is copied
 * only once, that unparsable content is moved aside under the next free numbered name, that writes
 * are refused while the path can't be read, and that differsFromLastRead compares the file with
 * the last read or write.
 */
package app.devicesetup

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProjectContentFileTest {
    @TempDir
    lateinit var tmp: File

    /**
     * Stores a ProjectsConfig with its default value as the fallback; the seed is optional.
     */
    private fun content(name: String, seed: File? = null) =
        ProjectContentFile(File(tmp, name), ProjectsConfig.serializer(), ProjectsConfig(), seed)

    @Test
    fun `a missing file is copied from its seed once, and written values read back`() {
        val seed = File(tmp, "seed.json").apply { writeText("""{"selectedName":"a"}""") }
        val file = content("projects.json", seed)

        assertEquals(ProjectsConfig(selectedName = "a"), file.read())
        seed.writeText("""{"selectedName":"b"}""")
        // Changing the seed after the first read has no effect, because the copy already exists.
        assertEquals(ProjectsConfig(selectedName = "a"), file.read())

        file.write(ProjectsConfig(selectedName = "c"))
        // A new instance with the same seed reads the written value, so the write reached the file
        // and the seed was not copied again.
        assertEquals(ProjectsConfig(selectedName = "c"), content("projects.json", seed).read())
    }

    @Test
    fun `a file that can't be parsed is set aside under a free name and the default used`() {
        val target = File(tmp, "projects.json")
        // Takes the plain .unreadable name, so setting aside must pick the next free one.
        File(tmp, "projects.json.unreadable").writeText("older")
        target.writeText("{ not json")
        val file = content("projects.json")

        val notices = stderrOf { assertEquals(ProjectsConfig(), file.read()) }
        assertTrue(notices.contains("it was set aside"))
        // The broken text moves to .unreadable.1, and the older file keeps its content.
        assertEquals("{ not json", File(tmp, "projects.json.unreadable.1").readText())
        assertEquals("older", File(tmp, "projects.json.unreadable").readText())
        file.write(ProjectsConfig(selectedName = "x"))
        assertEquals(ProjectsConfig(selectedName = "x"), file.read())
    }

    @Test
    fun `a file that can't be read blocks saving until it reads again`() {
        // A directory at the file's path makes reading fail for a reason other than bad JSON.
        val target = File(tmp, "projects.json").apply { mkdirs() } // a folder where the file should be
        val file = content("projects.json")

        stderrOf { file.read() }
        assertTrue(stderrOf { file.write(ProjectsConfig(selectedName = "x")) }.contains("Not saved"))
        // The refused write leaves the directory in place.
        assertTrue(target.isDirectory)

        target.delete()
        // Once the path is clear, a read succeeds and lifts the block on writing.
        file.read()
        file.write(ProjectsConfig(selectedName = "x"))
        assertEquals(ProjectsConfig(selectedName = "x"), file.read())
    }

    @Test
    fun `differsFromLastRead tells whether the file changed since it was last read or written`() {
        val target = File(tmp, "projects.json")
        val file = content("projects.json")
        file.write(ProjectsConfig(selectedName = "x"))
        assertFalse(file.differsFromLastRead())

        target.writeText("""{"selectedName":"y"}""")
        assertTrue(file.differsFromLastRead())
        file.read()
        assertFalse(file.differsFromLastRead())
    }
}
