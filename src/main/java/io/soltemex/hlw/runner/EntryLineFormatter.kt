package io.soltemex.hlw.runner

import io.soltemex.governor.ServiceProfile

/** Formats a map entry as a bullet line, value truncated to 200 chars */
internal object EntryLineFormatter : (Map.Entry<String, ServiceProfile>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, ServiceProfile>): CharSequence {
        // The limit counts UTF-16 chars of the profile's toString, after a two-space indent.
        return "  - ${entry.key}: ${entry.value.toString().take(200)}"
    }
}
