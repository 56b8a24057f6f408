/*
 * Holds one session step event for kotlinx serialization, where only the first four fields have no
 * default.
 */
package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * If a payload omits a field, it decodes to its default: null, or zero for stepIndex.
 */
@Serializable
data class StepEventDto(
    val stepId: String,
    val source: String,
    val title: String,
    val status: String,
    val nodeType: String? = null,
    val stepIndex: Int = 0,
    val totalSteps: Int? = null,
    val durationMs: Long? = null,
    val summary: String? = null,
    val detail: StepDetailDto? = null
)
