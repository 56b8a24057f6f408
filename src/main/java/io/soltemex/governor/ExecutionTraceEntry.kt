package io.soltemex.governor

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Execution Trace Entry
 *
 * Stores a single execution result to preserve flow context.
 */
data class ExecutionTraceEntry(
    val traceIndex: Int,
    val executorType: String,
    val method: String? = null,
    val url: String? = null,
    val params: JsonObject,
    val result: JsonObject? = null,
    val success: Boolean,
    val durationMs: Long = 0,
    val inputVars: List<String> = emptyList(),
    val outputVar: String? = null,
    val outputValue: JsonElement? = null,
    val description: String,
    val domain: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
