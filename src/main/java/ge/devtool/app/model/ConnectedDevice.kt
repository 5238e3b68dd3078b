/*
 * Identifies a reachable device by its serial and its platform.
 */
package ge.devtool.app.model

/** A device that adb or simctl can reach, by its serial (a simulator's UDID on iOS). */
data class ConnectedDevice(
    val serial: String,
    val platform: DevicePlatform,
)

enum class DevicePlatform { ANDROID, IOS }
