/*
 * Holds a named set of JSON items with its field schema, domain, entity type, source and access
 * statistics.
 */
package io.soltemex.governor

import java.time.Instant
import kotlinx.serialization.json.JsonArray

/**
 * Only lastAccessedAt and accessCount can change; createdAt and lastAccessedAt both default to
 * construction time.
 */
data class DataCollection(
    val name: String,
    val domain: String,
    val entityType: String,
    val items: JsonArray,
    val schema: List<String>,
    val createdAt: Instant = Instant.now(),
    val sourceWorkflowId: String? = null,
    val sourceType: String = "HLW",
    var lastAccessedAt: Instant = Instant.now(),
    var accessCount: Int = 0
)
