/*
 * Describes the device settings a scenario wants, and the contract for applying them, restoring
 * them and resetting them on Android devices and iOS simulators. A ProfileApplier captures a
 * DeviceSettingsSnapshot, applies a DeviceProfile, and later restores from that snapshot with the
 * same profile; each step returns its log lines. Commands reach devices through ShellExecutor for
 * adb and SystemCommander for simctl. Both defaults end in runCommand, which turns a non-zero exit
 * into an IOException.
 */
package app.devicesetup

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.IOException
import java.util.concurrent.CompletableFuture

/** Puts a device into a [DeviceProfile] and back. */
interface ProfileApplier {
    suspend fun captureSettings(device: ConnectedDevice): DeviceSettingsSnapshot

    suspend fun applyProfile(device: ConnectedDevice, profile: DeviceProfile): List<String>

    suspend fun restoreProfile(snapshot: DeviceSettingsSnapshot, profile: DeviceProfile): List<String>

    suspend fun resetDefaults(device: ConnectedDevice): List<String>
}

/** Settings a device should have while a scenario runs; null leaves a setting as it is. */
data class DeviceProfile(
    val id: String,
    val name: String,
    val fontScale: Float? = null,
    val density: Int? = null,
    val darkMode: Boolean? = null,
    val animationScale: Float? = null,
    val battery: Int? = null,
    val network: NetworkCondition? = null,
    val keepActivities: Boolean? = null,
    val locale: String? = null,
) {
    /** How many settings this profile sets. */
    val settingCount: Int
        get() = listOfNotNull(fontScale, density, darkMode, animationScale, battery, network, keepActivities, locale).size
}

enum class NetworkCondition { FULL, DISABLED, SLOW_3G, EDGE }

/** A device's settings as read before a profile; null where a value couldn't be read. */
data class DeviceSettingsSnapshot(
    val platform: DevicePlatform,
    val serial: String,
    val fontScale: Float? = null,
    val density: Int? = null,
    val darkMode: Boolean? = null,
    val animationScale: Float? = null,
    val battery: Int? = null,
    val networkNotSlow: Boolean? = null,
    val keepActivities: Boolean? = null,
    val wifi: Boolean? = null,
    val mobileData: Boolean? = null,
    val locale: String? = null,
    val appearance: String? = null,
)

/** The appearances that `simctl ui <device> appearance` reports and accepts. */
object AppearanceValues {
    fun all(): Set<String> = setOf("light", "dark")
}

/** Runs an `adb` command on one device. */
interface ShellExecutor {
    /** Runs `adb -s <serial> <args>` and returns its output; throws when it fails. */
    fun execute(serial: String, vararg args: String): String
}

object DefaultShellExecutor : ShellExecutor {
    override fun execute(serial: String, vararg args: String): String = runCommand("adb", "-s", serial, *args)
}

/** Runs a `simctl` command. */
interface SystemCommander {
    /** Runs `xcrun simctl <args>` and returns its output; throws when it fails. */
    fun execute(vararg args: String): String
}

object DefaultSystemCommander : SystemCommander {
    override fun execute(vararg args: String): String = runCommand("xcrun", "simctl", *args)
}

/** Runs [command], found on PATH, and returns its standard output; throws with its error text when it exits non-zero. */
private fun runCommand(vararg command: String): String {
    // The first word of the command is looked up on PATH. Standard error is not merged into
    // standard output, so both pipes must be drained.
    val process = ProcessBuilder(*command).start()
    // Standard error is read on another thread. If it filled its pipe while this thread waited on
    // standard output, the process would block and neither read would finish.
    val error = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
    val output = process.inputStream.bufferedReader().readText()
    // readText has already waited for standard output to close, so this only collects the exit
    // code.
    val exit = process.waitFor()
    // With empty error text, the message falls back to the command line, e.g. "adb -s
    // emulator-5554 shell wm density exited with 1".
    if (exit != 0) throw IOException(error.get().trim().ifEmpty { "${command.joinToString(" ")} exited with $exit" })
    return output
}
