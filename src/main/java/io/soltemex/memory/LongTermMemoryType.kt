package io.soltemex.memory

import kotlinx.serialization.Serializable

/**
 * Type of long-term memory entry.
 */
@Serializable
enum class LongTermMemoryType {
    /**
     * Stored by name as text; renaming a constant breaks reading existing rows.
     */
    PROFILE,
    EPISODE,
    SEMANTIC,
    PROCEDURAL
}
