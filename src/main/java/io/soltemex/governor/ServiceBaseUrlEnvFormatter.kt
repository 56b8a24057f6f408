/*
 * Renders a map entry as its key, an equals sign and the value's baseUrl, so key svc with baseUrl
 * b gives svc=b.
 */
package io.soltemex.governor

object ServiceBaseUrlEnvFormatter : (Map.Entry<String, EnvValue>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, EnvValue>): CharSequence {
        return formatEnvEntry(entry)
    }

    private fun formatEnvEntry(entry: Map.Entry<String, EnvValue>): CharSequence {
        return "${entry.key}=${entry.value.baseUrl}"
    }
}
