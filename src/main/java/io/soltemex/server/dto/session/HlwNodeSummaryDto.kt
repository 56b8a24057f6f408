package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * HLW Node Summary DTO — status 는 "ok", "fail", "skip" 중 하나.
 */
@Serializable
data class HlwNodeSummaryDto(
    val nodeId: String,
    val nodeType: String,
    val status: String,
    val durationMs: Long = 0,
    val output: String? = null,
    val details: String? = null
)
