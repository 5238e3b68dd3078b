/*
 * Keeps one setting file in memory: load reads it into state, and save writes the file and then
 * publishes the new value.
 */
package ge.devtool.app.storage

import app.devicesetup.ProjectContentFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer

/** One setting file in [dataDir], kept in [state] as it was last loaded or saved. */
class ConfigStore<T>(
    filename: String,
    serializer: KSerializer<T>,
    default: T,
    dataDir: File,
) {
    private val file = ProjectContentFile(File(dataDir, filename), serializer, default)
    /**
     * state holds the default until load is called.
     */
    private val _state = MutableStateFlow(default)
    val state: StateFlow<T> = _state.asStateFlow()
    val value: T get() = _state.value

    fun load() {
        _state.value = file.read()
    }

    fun save(value: T) {
        // The file is written first, so if writing throws, state keeps the old value.
        file.write(value)
        _state.value = value
    }
}
