/*
 * Checks DeviceConfigurator end to end against the adb and xcrun commands on PATH, through
 * DefaultShellExecutor and DefaultSystemCommander. plugIn gives each device a fresh folder under
 * DEVICE_STUB_DIR, where those commands keep its state, and the tests read settings back with the
 * same commands. The Jobs tests apply, restore and reset profiles on an emulator, a physical
 * device and an iOS simulator. The Rules tests cover restoring each network condition and a device
 * that isn't there.
 */
package app.devicesetup

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DeviceConfiguratorTest {

    /**
     * One configurator serves every test, and each test uses its own serials so that device states
     * don't mix.
     */
    private val configurator = DeviceConfigurator()

    /**
     * Sets all eight profile settings, so settingCount is 8, which the apply log reports.
     */
    private val everything = DeviceProfile(
        id = "p1", name = "Everything", fontScale = 1.3f, density = 480, darkMode = true,
        animationScale = 0.5f, battery = 15, network = NetworkCondition.EDGE,
        keepActivities = true, locale = "fr-FR",
    )

    /** Plugs in a fresh stub device (or simulator) with the given serial. */
    private fun plugIn(serial: String, platform: DevicePlatform = DevicePlatform.ANDROID): ConnectedDevice {
        // Deleting the folder first drops any state left by an earlier run; mkdirs must then
        // succeed.
        val dir = File(System.getenv("DEVICE_STUB_DIR"), serial)
        dir.deleteRecursively()
        assertTrue(dir.mkdirs())
        return ConnectedDevice(serial, platform)
    }

    /**
     * Output is trimmed so that comparisons ignore the trailing newline.
     */
    private fun adb(serial: String, vararg args: String) = DefaultShellExecutor.execute(serial, *args).trim()

    private fun simctl(vararg args: String) = DefaultSystemCommander.execute(*args).trim()

    /**
     * Reads an Android setting, e.g. setting(s, "system", "font_scale") runs adb -s s shell
     * settings get system font_scale.
     */
    private fun setting(serial: String, ns: String, key: String) = adb(serial, "shell", "settings", "get", ns, key)

    // ---- Jobs ----

    @Test
    fun `emulator takes every setting of a profile and restore brings back the captured state`() = runBlocking {
        val device = plugIn("emulator-5554")
        val s = device.serial
        // The state is captured before any change so that the restore can be checked against it.
        val before = configurator.captureSettings(device)

        val log = configurator.applyProfile(device, everything)
        assertTrue(log.first().startsWith("📱 Applying profile"))
        // Eight comes from everything.settingCount.
        assertEquals("✅ Profile applied (8 settings)", log.last())
        assertEquals("1.3", setting(s, "system", "font_scale"))
        assertTrue(adb(s, "shell", "wm", "density").endsWith("Override density: 480"))
        assertEquals("Night mode: yes", adb(s, "shell", "cmd", "uimode", "query", "--night"))
        // All three animation scales take the profile's single animationScale value.
        listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale")
            .forEach { assertEquals("0.5", setting(s, "global", it), it) }
        assertEquals("15", adb(s, "emu", "power", "capacity"))
        assertTrue(adb(s, "emu", "network", "speed").contains("edge"))
        assertEquals("1", setting(s, "global", "always_finish_activities"))
        assertEquals("fr-FR", adb(s, "shell", "getprop", "persist.sys.locale"))

        val restoreLog = configurator.restoreProfile(before, everything)
        assertEquals("✅ Device restored to original state", restoreLog.last())
        // A new capture after restore must equal the first one field for field, by data class
        // equality.
        assertEquals(before, configurator.captureSettings(device))
    }

    @Test
    fun `reset puts an emulator back to defaults`() = runBlocking {
        val device = plugIn("emulator-5556")
        val s = device.serial
        configurator.applyProfile(device, everything)

        assertEquals("✅ Device reverted to defaults", configurator.resetDefaults(device).last())
        assertEquals("1.0", setting(s, "system", "font_scale"))
        // A single output line means wm density reports no override.
        assertEquals(1, adb(s, "shell", "wm", "density").lines().size, "no density override")
        assertEquals("Night mode: auto", adb(s, "shell", "cmd", "uimode", "query", "--night"))
        assertEquals("100", adb(s, "emu", "power", "capacity"))
        assertEquals("speed: full", adb(s, "emu", "network", "speed"))
        assertEquals("0", setting(s, "global", "always_finish_activities"))
    }

    @Test
    fun `physical device warns about emulator-only settings and restores only partly`() = runBlocking {
        val device = plugIn("R58M1234")
        val profile = DeviceProfile(id = "p2", name = "Slow", battery = 20, network = NetworkCondition.SLOW_3G)
        val before = configurator.captureSettings(device)
        // The test expects a serial without the emulator- prefix to be captured without battery or
        // network.
        assertEquals(null, before.battery)
        assertEquals(null, before.networkNotSlow)

        val log = configurator.applyProfile(device, profile)
        assertTrue("  ⚠️ Battery simulation only available on emulators" in log, log.toString())
        assertTrue("  ⚠️ Network throttling only available on emulators" in log, log.toString())

        val restoreLog = configurator.restoreProfile(before, profile)
        assertTrue("  ⚠️ Battery not captured, left as it is" in restoreLog, restoreLog.toString())
        assertTrue("  ⚠️ Network not captured, left as it is" in restoreLog, restoreLog.toString())
        assertEquals("⚠️ Device only partly restored", restoreLog.last())

        // Disabling the network and then resetting must turn both wifi and mobile data back on.
        configurator.applyProfile(device, DeviceProfile(id = "p6", name = "Offline", network = NetworkCondition.DISABLED))
        configurator.resetDefaults(device)
        assertEquals("1", setting(device.serial, "global", "wifi_on"))
        assertEquals("1", setting(device.serial, "global", "mobile_data"))
    }

    @Test
    fun `iOS simulator applies appearance and battery, notes the rest, and restores and resets`() = runBlocking {
        val device = plugIn("4F2C9A1E-7B3D-4E8A-9C21-0D5B6E7F8A90", DevicePlatform.IOS)
        val udid = device.serial
        // The simulator keeps the status bar battery level in this file, and restore must remove
        // it.
        val statusBar = File(System.getenv("DEVICE_STUB_DIR"), "$udid/status_bar.batteryLevel")
        val profile = DeviceProfile(
            id = "p3", name = "iOS", fontScale = 1.2f, darkMode = true, battery = 50,
            network = NetworkCondition.SLOW_3G, locale = "de-DE",
        )
        val before = configurator.captureSettings(device)
        // The fresh simulator starts in the light appearance, one of AppearanceValues.
        assertEquals("light", before.appearance)

        val log = configurator.applyProfile(device, profile)
        assertEquals("dark", simctl("ui", udid, "appearance"))
        assertEquals("50", statusBar.readText().trim())
        // Font scale, locale and network must each produce a ⚠️ line in the apply log rather than
        // a change on the simulator.
        listOf("Font scale", "Locale", "Network").forEach { what ->
            assertTrue(log.any { it.contains("⚠️ $what") }, "$what note missing: $log")
        }
        val fullLog = configurator.applyProfile(device, DeviceProfile(id = "p4", name = "Full", network = NetworkCondition.FULL))
        // A FULL network on the simulator produces no log line that mentions Network.
        assertFalse(fullLog.any { it.contains("Network") }, fullLog.toString())

        val restoreLog = configurator.restoreProfile(before, profile)
        assertEquals("light", simctl("ui", udid, "appearance"))
        assertFalse(statusBar.exists(), "status bar override should be cleared")
        assertEquals("✅ Device restored to original state", restoreLog.last())

        // Dark is set by hand so that reset has something to undo.
        simctl("ui", udid, "appearance", "dark")
        configurator.resetDefaults(device)
        assertEquals("light", simctl("ui", udid, "appearance"))
    }

    // ---- Rules ----

    @Test
    fun `restore undoes each network condition only as far as it was changed`() = runBlocking {
        // Makes a fresh device, lets setUp change it, captures, applies a profile with only a
        // network condition, and restores.
        suspend fun applyAndRestore(serial: String, network: NetworkCondition, setUp: () -> Unit = {}): List<String> {
            val device = plugIn(serial)
            setUp()
            val before = configurator.captureSettings(device)
            val profile = DeviceProfile(id = "n", name = "Network", network = network)
            configurator.applyProfile(device, profile)
            return configurator.restoreProfile(before, profile)
        }

        // DISABLED re-enables only what was on before.
        applyAndRestore("emulator-5560", NetworkCondition.DISABLED) { adb("emulator-5560", "shell", "svc", "data", "disable") }
        // Wifi was on before and comes back on; mobile data was off before the profile, so it
        // stays off.
        assertEquals("1", setting("emulator-5560", "global", "wifi_on"))
        assertEquals("0", setting("emulator-5560", "global", "mobile_data"))

        // A slow speed set on a full-speed emulator goes back to full.
        applyAndRestore("emulator-5562", NetworkCondition.SLOW_3G)
        // Both speed and delay are back at their full-speed values.
        assertEquals("speed: full", adb("emulator-5562", "emu", "network", "speed"))
        assertEquals("delay: none", adb("emulator-5562", "emu", "network", "delay"))

        // An emulator that was already slow is not forced to full.
        applyAndRestore("emulator-5564", NetworkCondition.EDGE) { adb("emulator-5564", "emu", "network", "speed", "umts") }
        // The emulator was at umts before the profile, so restore leaves it slow rather than full.
        assertTrue(adb("emulator-5564", "emu", "network", "speed").contains("slow"))

        // FULL has nothing to undo.
        val fullLog = applyAndRestore("emulator-5566", NetworkCondition.FULL)
        // Applying FULL had nothing to undo, so the restore log has no network line.
        assertFalse(fullLog.any { it.contains("Network") }, fullLog.toString())
    }

    @Test
    fun `a missing device captures nothing but apply failures propagate`() = runBlocking {
        val serial = "emulator-5599"
        // Removing the folder leaves this serial with no device behind it.
        File(System.getenv("DEVICE_STUB_DIR"), serial).deleteRecursively()
        val device = ConnectedDevice(serial, DevicePlatform.ANDROID)

        lateinit var snapshot: DeviceSettingsSnapshot
        stderrOf { snapshot = runBlocking { configurator.captureSettings(device) } }
        // Every read failed, so only platform and serial are filled in.
        assertEquals(DeviceSettingsSnapshot(DevicePlatform.ANDROID, serial), snapshot)

        // Unlike capture, apply lets the command's failure propagate.
        assertFailsWith<Exception> {
            configurator.applyProfile(device, DeviceProfile(id = "p5", name = "Font", fontScale = 1.2f))
        }
        // Makes the runBlocking body end in Unit, since a test function must return Unit.
        Unit
    }
}
