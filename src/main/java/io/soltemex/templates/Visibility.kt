/*
 * Defines the three template scopes and parses case-insensitive aliases into them, for example
 * "Team" to PROJECT; any other text throws IllegalArgumentException.
 */
package io.soltemex.templates

import kotlinx.serialization.Serializable

@Serializable
enum class Visibility {
    PERSONAL,
    /**
     * PROJECT is the only scope for which TemplateStore requires a projectId.
     */
    PROJECT,
    ORG;

    companion object {
        /** Accepts several equivalent spellings. */
        fun fromString(s: String): Visibility = when (s.lowercase()) {
            "personal", "me", "private", "my" -> PERSONAL
            "project", "team" -> PROJECT
            "org", "organization", "all", "public", "shared" -> ORG
            else -> throw IllegalArgumentException(
                "Unknown visibility '$s'. Valid: personal | project | org"
            )
        }
    }
}
