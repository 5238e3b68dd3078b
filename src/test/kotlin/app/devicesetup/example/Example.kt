/*
 * Runs a short example from start to end. It points the data folder at a new temporary directory,
 * then creates a project and adds a node and an item through a session. Next it captures a
 * device's settings, applies a profile and restores the captured settings, printing each step's
 * result.
 */
package app.devicesetup.example

import app.devicesetup.DeviceConfigurator
import app.devicesetup.DeviceProfile
import app.devicesetup.NetworkCondition
import app.devicesetup.ProjectManager
import app.devicesetup.ProjectSession
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking

/** Creates a project, edits it, and puts a (stand-in) emulator into a profile and back. */
fun main() = runBlocking {
    val dataDir = Files.createTempDirectory("devscenario-example").toFile()
    // Set before ProjectManager is built, so the registry and project folders go inside the
    // temporary directory.
    System.setProperty(AppPaths.DATA_DIR_PROPERTY, dataDir.path)

    val projects = ProjectManager(trackEvent = { name, _ -> println("event: $name") })
    val project = projects.createProject("Demo", File(dataDir, "demo-flows"))
    val session = ProjectSession.open(project)
    session.nodes.addNode("Login screen", parent = null)
    session.items.createItem("Sign in", "prompts", groupKey = null)
    println("nodes: ${session.view.nodes.value.map { it.name }}, items: ${session.view.prompts.value.map { it.key }}")

    val device = ConnectedDevice("emulator-5554", DevicePlatform.ANDROID)
    val configurator = DeviceConfigurator()
    // Taken before the profile is applied, so restoreProfile gets the earlier values to put back.
    val snapshot = configurator.captureSettings(device)
    println("captured: $snapshot")
    val profile = DeviceProfile(
        id = "large-dark-slow", name = "Large text, dark, slow 3G",
        fontScale = 1.3f, darkMode = true, network = NetworkCondition.SLOW_3G,
    )
    configurator.applyProfile(device, profile).forEach(::println)
    configurator.restoreProfile(snapshot, profile).forEach(::println)
    // A second capture shows the settings after the restore, for comparison with the first.
    println("after restore: ${configurator.captureSettings(device)}")
}
