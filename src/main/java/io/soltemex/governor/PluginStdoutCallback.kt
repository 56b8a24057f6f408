package io.soltemex.governor

/**
 * Adapts the Governor's (String, String) callback to a Plugin stdout callback.
 */

internal class PluginStdoutCallback(
    private val callback: (String, String) -> Unit
) : (String) -> Unit {
    override fun invoke(line: String) {
        // Every line is tagged "stdout", because this adapter has no stream to choose between.
        callback(line, "stdout")
    }
}
