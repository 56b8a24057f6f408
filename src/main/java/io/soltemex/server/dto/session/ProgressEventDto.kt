package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Progress Event DTO — SSE `progress` 이벤트. 인자는 위치 순서로 전달된다.
 */
@Serializable
data class ProgressEventDto(
    val phase: String,
    val detail: String? = null,
    val stepIndex: Int? = null,
    val totalSteps: Int? = null
)
