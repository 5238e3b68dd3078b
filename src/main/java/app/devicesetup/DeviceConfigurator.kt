/*
 * Reads, changes and puts back device settings, sending Android commands through the shell
 * executor and iOS commands through the system commander, chosen by the device's platform. The
 * expected order is captureSettings first, then applyProfile, then restoreProfile with that
 * snapshot and the same profile, because restore only touches settings the profile set and only to
 * values the snapshot holds. Each public call runs on Dispatchers.IO and builds its own log of
 * readable lines, so calls share no state. Lines that report a problem carry "⚠️", which
 * restoreProfile scans to pick its summary line.
 */
package app.devicesetup

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Executes platform commands to read and apply device settings.
 * Reads/writes actual device state via adb (Android) and simctl (iOS).
 *
 * @param shellExecutor runs an `adb` command for Android
 * @param systemCommander runs a `simctl` command for iOS
 */
class DeviceConfigurator(
    private val shellExecutor: ShellExecutor = DefaultShellExecutor,
    private val systemCommander: SystemCommander = DefaultSystemCommander,
) : ProfileApplier {

    /** Reads the device's current settings, so they can be restored later. */
    override suspend fun captureSettings(device: ConnectedDevice): DeviceSettingsSnapshot =
        withContext(Dispatchers.IO) {
            // The when is an expression over the platform enum with no else, so it must cover
            // every DevicePlatform value; adding a platform will not compile until each when here
            // gets a branch.
            when (device.platform) {
                DevicePlatform.ANDROID -> captureAndroidSettings(device.serial)
                DevicePlatform.IOS     -> captureIosSettings(device.serial)
            }
        }

    /** Applies every setting in the given device profile to the device. */
    override suspend fun applyProfile(
        device: ConnectedDevice,
        profile: DeviceProfile,
    ): List<String> = withContext(Dispatchers.IO) {
        val log = mutableListOf<String>()
        // The log starts with the profile's name and id, and every step below appends its own
        // indented line.
        log.add("📱 Applying profile: ${profile.name} ${profile.id}")

        when (device.platform) {
            DevicePlatform.ANDROID -> applyAndroid(device.serial, profile, log)
            DevicePlatform.IOS     -> applyIos(device.serial, profile, log)
        }

        // settingCount comes from the profile, not from the steps that worked, so this line can
        // follow warnings. It is only reached if no exception escaped the apply step.
        log.add("✅ Profile applied (${profile.settingCount} settings)")
        log
    }

    /** Puts back the captured settings that the profile changed. */
    override suspend fun restoreProfile(
        snapshot: DeviceSettingsSnapshot,
        profile: DeviceProfile,
    ): List<String> = withContext(Dispatchers.IO) {
        val log = mutableListOf<String>()
        log.add("↩️ Restoring device to original state…")

        when (snapshot.platform) {
            DevicePlatform.ANDROID -> restoreAndroid(snapshot, profile, log)
            DevicePlatform.IOS     -> restoreIos(snapshot, profile, log)
        }

        // The summary comes from scanning every line for "⚠️", including the "not captured" lines
        // from requireCaptured. For example, if the profile set density but the snapshot's density
        // is null, that warning makes allOk false and the summary reads "only partly restored".
        val allOk = log.none { it.contains("⚠️") }
        log.add(if (allOk) "✅ Device restored to original state"
                else "⚠️ Device only partly restored")
        log
    }

    /** Resets every setting back to a normal default. */
    override suspend fun resetDefaults(device: ConnectedDevice): List<String> =
        withContext(Dispatchers.IO) {
            val log = mutableListOf<String>()
            log.add("↩️ Reverting device to defaults…")

            when (device.platform) {
                DevicePlatform.ANDROID -> resetAndroid(device.serial, log)
                DevicePlatform.IOS     -> resetIos(device.serial, log)
            }

            // Unlike restoreProfile, this final line does not check for warnings, because each
            // reset step catches its own failure and logs it above.
            log.add("✅ Device reverted to defaults")
            log
        }

    // ---- Capture & restore (put the device back how it was) ----

    private fun captureAndroidSettings(serial: String): DeviceSettingsSnapshot =
        DeviceSettingsSnapshot(
            platform = DevicePlatform.ANDROID,
            serial = serial,
            fontScale = try {
                // Output that does not parse as a float, including empty output, becomes null, the
                // same as a command that threw.
                runShell(serial, "shell", "settings", "get", "system", "font_scale")
                    .trim().toFloatOrNull()
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture font scale on $serial", e)
                null
            },
            density = try {
                // Takes the text after the last colon, so output "Physical density: 440" gives
                // 440. Output with no colon is parsed whole, and anything that is not an integer
                // gives null.
                runShell(serial, "shell", "wm", "density")
                    .substringAfterLast(":").trim().toIntOrNull()
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture display density on $serial", e)
                null
            },
            darkMode = try {
                // Any output containing "yes" counts as dark and anything else as light, so only
                // an exception leaves this null.
                runShell(serial, "shell", "cmd", "uimode", "query", "--night").contains("yes")
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture dark mode on $serial", e)
                null
            },
            animationScale = try {
                runShell(serial, "shell", "settings", "get", "global", "window_animation_scale")
                    .trim().toFloatOrNull()
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture animation scale on $serial", e)
                null
            },
            battery = try {
                // This is an emulator console command. When it throws, battery is null and any
                // later battery restore is skipped with a warning.
                runShell(serial, "emu", "power", "capacity").trim().toIntOrNull()
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture battery on $serial", e)
                null
            },
            // The `emu` network-speed command only works on emulators.
            networkNotSlow = try {
                // True when the output lacks "slow". Restoring a throttled profile resets the
                // speed only when this is true, so a device that was already slow before the test
                // stays slow.
                runShell(serial, "emu", "network", "speed").contains("slow").not()
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture network speed on $serial", e)
                null
            },
            keepActivities = try {
                // True only when the setting reads exactly "1" after trimming; any other output
                // gives false.
                runShell(serial, "shell", "settings", "get", "global", "always_finish_activities")
                    .trim() == "1"
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture don't keep activities on $serial", e)
                null
            },
            wifi = try {
                // Wi-Fi and mobile data are read only so that restoring a DISABLED network profile
                // knows which of them to turn back on.
                runShell(serial, "shell", "settings", "get", "global", "wifi_on").trim() == "1"
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture Wi-Fi on $serial", e)
                null
            },
            mobileData = try {
                runShell(serial, "shell", "settings", "get", "global", "mobile_data").trim() == "1"
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture mobile data on $serial", e)
                null
            },
            locale = try {
                // An empty property becomes null, so restoring a profile that set a locale then
                // skips locale with a "not captured" warning.
                runShell(serial, "shell", "getprop", "persist.sys.locale")
                    .trim().takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture locale on $serial", e)
                null
            },
        )

    /**
     * For iOS only appearance is read. A value outside AppearanceValues.all() becomes null, the
     * same as a failed read.
     */
    private fun captureIosSettings(serial: String): DeviceSettingsSnapshot =
        DeviceSettingsSnapshot(
            platform = DevicePlatform.IOS,
            serial = serial,
            appearance = try {
                systemCommander.execute("ui", serial, "appearance").trim().takeIf { it in AppearanceValues.all() }
            } catch (e: Exception) {
                AppLogger.w(TAG, "Couldn't capture appearance on $serial", e)
                null
            },
        )

    /**
     * Every step has its own try, so one failed command logs a warning and the remaining settings
     * are still restored.
     */
    private fun restoreAndroid(
        snapshot: DeviceSettingsSnapshot,
        profile: DeviceProfile,
        log: MutableList<String>,
    ) {
        // requireCaptured returns null both when the profile left a setting alone and when it
        // could not be read, so each let block runs only for a setting that was both changed and
        // captured.
        val s = snapshot.serial

        // Only restore settings the profile actually changed; a null field in the
        // snapshot means we couldn't read it up front (see capture...Settings()).
        requireCaptured(log, "Font scale", profile.fontScale, snapshot.fontScale)?.let { original ->
            try {
                // The captured Float is written back through toString, so 1.15f is sent as "1.15".
                runShell(s, "shell", "settings", "put", "system", "font_scale", original.toString())
                log.add("  Font scale → ${original}x")
            } catch (e: Exception) {
                log.add("  ⚠️ Font scale failed: ${e.message ?: e::class.simpleName}")
            }
        }
        requireCaptured(log, "Display density", profile.density, snapshot.density)?.let { original ->
            try {
                runShell(s, "shell", "wm", "density", original.toString())
                log.add("  Display density → ${original}dpi")
            } catch (e: Exception) {
                log.add("  ⚠️ Display density failed: ${e.message ?: e::class.simpleName}")
            }
        }
        // Maps the captured Boolean back to the same yes/no values the apply step uses.
        requireCaptured(log, "Dark mode", profile.darkMode, snapshot.darkMode)?.let { wasDark ->
            val mode = if (wasDark) "yes" else "no"
            try {
                runShell(s, "shell", "cmd", "uimode", "night", mode)
                log.add("  Dark mode → $mode")
            } catch (e: Exception) {
                log.add("  ⚠️ Dark mode failed: ${e.message ?: e::class.simpleName}")
            }
        }
        requireCaptured(log, "Animation scale", profile.animationScale, snapshot.animationScale)?.let { original ->
            val v = original.toString()
            try {
                // Only window_animation_scale was captured, but setAnimationScales writes it to
                // all three scales. If the transition or animator scale differed before, it ends
                // up equal to the window scale.
                setAnimationScales(s, v)
                log.add("  Animation scale → ${v}x")
            } catch (e: Exception) {
                log.add("  ⚠️ Animation scale failed: ${e.message ?: e::class.simpleName}")
            }
        }
        requireCaptured(log, "Battery", profile.battery, snapshot.battery)?.let { original ->
            try {
                // This restores the captured emulator battery level, so the level is put back only
                // when the capture itself worked, which needs an emulator.
                runShell(s, "emu", "power", "capacity", original.toString())
                log.add("  Battery → ${original}%")
            } catch (e: Exception) {
                log.add("  ⚠️ Battery failed: ${e.message ?: e::class.simpleName}")
            }
        }
        requireCaptured(log, "Don't keep activities", profile.keepActivities, snapshot.keepActivities)?.let { wasKeep ->
            val v = if (wasKeep) "1" else "0"
            try {
                runShell(s, "shell", "settings", "put", "global", "always_finish_activities", v)
                log.add("  Don't keep activities → $wasKeep")
            } catch (e: Exception) {
                log.add("  ⚠️ Don't keep activities failed: ${e.message ?: e::class.simpleName}")
            }
        }
        // Network is restored from the profile's network condition rather than through a single
        // requireCaptured, because the undo step depends on which condition was applied.
        restoreNetwork(snapshot, profile.network, log)
        requireCaptured(log, "Locale", profile.locale, snapshot.locale)?.let { original ->
            try {
                // setLocale also tries a restart after writing the property, and that restart's
                // failure is never logged here.
                setLocale(s, original)
                log.add("  Locale → $original")
            } catch (e: Exception) {
                log.add("  ⚠️ Locale failed: ${e.message ?: e::class.simpleName}")
            }
        }
    }

    private fun restoreNetwork(
        snapshot: DeviceSettingsSnapshot,
        network: NetworkCondition?,
        log: MutableList<String>,
    ) {
        val s = snapshot.serial
        // A null or FULL condition changed nothing that needs undoing. FULL sets full speed with
        // no delay, so it is left as is.
        when (network) {
            null, NetworkCondition.FULL -> { /* nothing to undo */ }
            NetworkCondition.DISABLED -> {
                // Airplane mode disables Wi-Fi and mobile data together; re-enable
                // whichever was on right before the test.
                if (requireCaptured(log, "Wi-Fi", network, snapshot.wifi) == true) {
                    try {
                        runShell(s, "shell", "svc", "wifi", "enable")
                        log.add("  Wi-Fi → enabled")
                    } catch (e: Exception) {
                        log.add("  ⚠️ Wi-Fi failed: ${e.message ?: e::class.simpleName}")
                    }
                }
                if (requireCaptured(log, "Mobile data", network, snapshot.mobileData) == true) {
                    try {
                        runShell(s, "shell", "svc", "data", "enable")
                        log.add("  Mobile data → enabled")
                    } catch (e: Exception) {
                        log.add("  ⚠️ Mobile data failed: ${e.message ?: e::class.simpleName}")
                    }
                }
            }
            // Both throttled conditions undo to full speed with no delay, not to whatever speed
            // was set before the test, and only when the capture showed the link was not slow.
            NetworkCondition.SLOW_3G, NetworkCondition.EDGE -> {
                if (requireCaptured(log, "Network", network, snapshot.networkNotSlow) == true) {
                    try {
                        runShell(s, "emu", "network", "speed", "full")
                        runShell(s, "emu", "network", "delay", "none")
                        log.add("  Network → Full speed")
                    } catch (e: Exception) {
                        log.add("  ⚠️ Network failed: ${e.message ?: e::class.simpleName}")
                    }
                }
            }
        }
    }

    private fun restoreIos(
        snapshot: DeviceSettingsSnapshot,
        profile: DeviceProfile,
        log: MutableList<String>,
    ) {
        val s = snapshot.serial
        // Keyed on profile.darkMode because the iOS apply step maps darkMode to appearance. The
        // captured value is checked against AppearanceValues.all() again before it is sent back.
        requireCaptured(
            log,
            "Appearance",
            profile.darkMode,
            snapshot.appearance?.takeIf { it in AppearanceValues.all() },
        )?.let { wasAppearance ->
            try {
                systemCommander.execute("ui", s, "appearance", wasAppearance)
                log.add("  Appearance → $wasAppearance")
            } catch (e: Exception) {
                log.add("  ⚠️ Appearance failed: ${e.message ?: e::class.simpleName}")
            }
        }
        // The status-bar override has no captured original value, so it is cleared.
        if (profile.battery != null) {
            try {
                // The status-bar override is cleared whenever the profile set a battery level,
                // with nothing captured to compare against.
                systemCommander.execute("status_bar", s, "clear")
                log.add("  Status bar → cleared")
            } catch (e: Exception) {
                log.add("  ⚠️ Status bar failed: ${e.message ?: e::class.simpleName}")
            }
        }
    }

    // ---- Apply ----

    private fun applyAndroid(
        serial: String,
        profile: DeviceProfile,
        log: MutableList<String>,
    ) {
        // Apart from battery and network, these steps have no try, so a failed command throws out
        // of applyProfile. Settings already applied stay on the device, and the final "Profile
        // applied" line is not added.
        profile.fontScale?.let { scale ->
            runShell(serial, "shell", "settings", "put", "system", "font_scale", scale.toString())
            log.add("  Font scale → ${scale}x")
        }

        profile.density?.let { dpi ->
            runShell(serial, "shell", "wm", "density", dpi.toString())
            log.add("  Display density → ${dpi}dpi")
        }

        profile.darkMode?.let { dark ->
            val mode = if (dark) "yes" else "no"
            runShell(serial, "shell", "cmd", "uimode", "night", mode)
            log.add("  Dark mode → $mode")
        }

        profile.animationScale?.let { scale ->
            val v = scale.toString()
            setAnimationScales(serial, v)
            log.add("  Animation scale → ${v}x")
        }

        // Only the battery step catches its own failure, logs a warning and lets the later
        // settings run.
        profile.battery?.let { pct ->
            // Battery simulation only works on emulators.
            try {
                runShell(serial, "emu", "power", "capacity", pct.toString())
                log.add("  Battery level → ${pct}%")
            } catch (_: Exception) {
                log.add("  ⚠️ Battery simulation only available on emulators")
            }
        }

        profile.network?.let { network ->
            applyNetwork(serial, network, log)
        }

        profile.keepActivities?.let { keep ->
            val v = if (keep) "1" else "0"
            runShell(serial, "shell", "settings", "put", "global", "always_finish_activities", v)
            log.add("  Don't keep activities → $keep")
        }

        // Locale is applied last, after every other setting has been written, and setLocale then
        // tries a restart.
        profile.locale?.let { locale ->
            setLocale(serial, locale)
            log.add("  Locale → $locale")
        }
    }

    private fun applyNetwork(
        serial: String,
        network: NetworkCondition,
        log: MutableList<String>,
    ) {
        // One try covers both commands of a condition. If the speed command works but the delay
        // command throws, the link is only half changed and the log still shows the emulator
        // warning.
        try {
            when (network) {
                // DISABLED uses shell svc commands rather than emu commands, yet its failure is
                // reported with the same emulator-only message.
                NetworkCondition.DISABLED -> {
                    runShell(serial, "shell", "svc", "wifi", "disable")
                    runShell(serial, "shell", "svc", "data", "disable")
                    log.add("  Network → Disabled (airplane mode)")
                }
                NetworkCondition.SLOW_3G -> {
                    runShell(serial, "emu", "network", "speed", "umts")
                    runShell(serial, "emu", "network", "delay", "umts")
                    log.add("  Network → Slow 3G")
                }
                NetworkCondition.EDGE -> {
                    runShell(serial, "emu", "network", "speed", "edge")
                    runShell(serial, "emu", "network", "delay", "edge")
                    log.add("  Network → Edge / 2G")
                }
                NetworkCondition.FULL -> {
                    runShell(serial, "emu", "network", "speed", "full")
                    runShell(serial, "emu", "network", "delay", "none")
                    log.add("  Network → Full speed")
                }
            }
        } catch (_: Exception) {
            log.add("  ⚠️ Network throttling only available on emulators")
        }
    }

    // ---- iOS ----

    private fun applyIos(
        serial: String,
        profile: DeviceProfile,
        log: MutableList<String>,
    ) {
        // The appearance command is not wrapped, so its failure throws out of applyProfile before
        // the battery step and the notes below.
        profile.darkMode?.let { dark ->
            val mode = if (dark) "dark" else "light"
            systemCommander.execute("ui", serial, "appearance", mode)
            log.add("  Appearance → $mode")
        }

        profile.battery?.let { pct ->
            try {
                // The battery level goes into a status-bar override. restoreIos and resetIos clear
                // that override rather than setting a value back.
                systemCommander.execute("status_bar", serial, "override", "--batteryLevel", pct.toString())
                log.add("  Status bar battery → ${pct}%")
            } catch (_: Exception) {
                log.add("  ⚠️ Battery status bar override failed")
            }
        }

        // iOS font scale / locale / network are not supported on Simulator
        if (profile.fontScale != null) {
            // These settings are only noted in the log; no command is sent for them on iOS.
            log.add("  ⚠️ Font scale not available on iOS simulator (use Settings.app)")
        }
        if (profile.locale != null) {
            log.add("  ⚠️ Locale changes on iOS require manual Settings.app configuration")
        }
        // A null or FULL network condition needs no change, so only throttled or disabled
        // conditions give a warning.
        if (profile.network != null && profile.network != NetworkCondition.FULL) {
            log.add("  ⚠️ Network conditioning on iOS requires Network Link Conditioner")
        }
    }

    // ---- Reset ----

    private fun resetAndroid(serial: String, log: MutableList<String>) {
        // Reset writes fixed values instead of captured ones: scale 1.0, density reset, night mode
        // auto, animations 1.0, battery 100 and don't keep activities off. Each step has its own
        // try.
        try {
            runShell(serial, "shell", "settings", "put", "system", "font_scale", "1.0")
            log.add("  Font scale → 1.0x")
        } catch (e: Exception) {
            log.add("  ⚠️ Font scale failed: ${e.message ?: e::class.simpleName}")
        }

        try {
            runShell(serial, "shell", "wm", "density", "reset")
            log.add("  Display density → reset")
        } catch (e: Exception) {
            log.add("  ⚠️ Display density failed: ${e.message ?: e::class.simpleName}")
        }

        try {
            runShell(serial, "shell", "cmd", "uimode", "night", "auto")
            log.add("  Dark mode → auto")
        } catch (e: Exception) {
            log.add("  ⚠️ Dark mode failed: ${e.message ?: e::class.simpleName}")
        }

        try {
            setAnimationScales(serial, "1.0")
            log.add("  Animation scale → 1.0x")
        } catch (e: Exception) {
            log.add("  ⚠️ Animation scale failed: ${e.message ?: e::class.simpleName}")
        }

        try {
            runShell(serial, "emu", "power", "capacity", "100")
            log.add("  Battery → 100%")
        } catch (e: Exception) {
            log.add("  ⚠️ Battery failed: ${e.message ?: e::class.simpleName}")
        }

        // One try covers all four network commands, so if enabling Wi-Fi throws, mobile data and
        // the speed and delay commands are skipped.
        try {
            // Re-enable whatever the airplane-mode "disabled" profile turned off
            runShell(serial, "shell", "svc", "wifi", "enable")
            runShell(serial, "shell", "svc", "data", "enable")
            runShell(serial, "emu", "network", "speed", "full")
            runShell(serial, "emu", "network", "delay", "none")
            log.add("  Network → Full speed")
        } catch (e: Exception) {
            log.add("  ⚠️ Network failed: ${e.message ?: e::class.simpleName}")
        }

        try {
            runShell(serial, "shell", "settings", "put", "global", "always_finish_activities", "0")
            log.add("  Don't keep activities → off")
        } catch (e: Exception) {
            log.add("  ⚠️ Don't keep activities failed: ${e.message ?: e::class.simpleName}")
        }
    }

    /**
     * Reset sets the light appearance, not the one the device had before, and clears any
     * status-bar override.
     */
    private fun resetIos(serial: String, log: MutableList<String>) {
        try {
            systemCommander.execute("ui", serial, "appearance", "light")
            log.add("  Appearance → light")
        } catch (e: Exception) {
            log.add("  ⚠️ Appearance failed: ${e.message ?: e::class.simpleName}")
        }

        try {
            systemCommander.execute("status_bar", serial, "clear")
            log.add("  Status bar → cleared")
        } catch (e: Exception) {
            log.add("  ⚠️ Status bar failed: ${e.message ?: e::class.simpleName}")
        }
    }

    // ---- Helpers ----

    /**
     * Returns [captured] only when the profile changed the setting ([wanted] is
     * not null). Logs a warning if it did but nothing was captured to restore.
     */
    private fun <T> requireCaptured(
        log: MutableList<String>,
        name: String,
        wanted: Any?,
        captured: T?,
    ): T? {
        // Example: a profile density of 320 with a null captured density logs the warning and
        // returns null. A null profile density returns null with no warning. Both non-null return
        // the captured value.
        if (wanted != null && captured == null) {
            log.add("  ⚠️ $name not captured, left as it is")
        }
        // wanted is typed Any? so that any setting type, such as a network condition, can act as
        // the "profile changed this" flag.
        return wanted?.let { captured }
    }

    /**
     * The three writes run in order with no try. The first failure stops the rest and passes to
     * the caller's try, which logs one warning for all three.
     */
    private fun setAnimationScales(serial: String, value: String) {
        runShell(serial, "shell", "settings", "put", "global", "window_animation_scale", value)
        runShell(serial, "shell", "settings", "put", "global", "transition_animation_scale", value)
        runShell(serial, "shell", "settings", "put", "global", "animator_duration_scale", value)
    }

    /**
     * Sets `persist.sys.locale`, then tries `am restart` so it takes effect.
     */
    private fun setLocale(serial: String, locale: String) {
        // A setprop failure throws to the caller and is logged as a failed locale step; only the
        // restart below is allowed to fail without a trace.
        runShell(serial, "shell", "setprop", "persist.sys.locale", locale)
        // Failures of the restart are ignored.
        try {
            runShell(serial, "shell", "am", "restart")
        } catch (_: Exception) { /* best-effort only */ }
    }

    /**
     * All Android commands, including emu console commands, go through here. The returned output
     * is what the capture parsers read.
     */
    private fun runShell(serial: String, vararg args: String): String =
        shellExecutor.execute(serial, *args)

    companion object {
        // TAG is used only for the AppLogger warnings written when a capture fails.
        private const val TAG = "DeviceConfigurator"
    }
}
