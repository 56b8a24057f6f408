package io.soltemex.governor

/**
 * Adapts the Governor's (String, String) callback to a (String) -> Unit output chunk callback.
 */

internal class ShellOutputCallback(
    private val callback: (String, String) -> Unit
) : (String) -> Unit {
    override fun invoke(line: String) {
        // Every chunk is tagged "stdout", because this adapter has no stream to choose between.
        callback(line, "stdout")
    }
}
