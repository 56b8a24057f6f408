package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 검사에서 찾은 한 문제 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class HlwInspectIssue(
    val code: String,
    val message: String,
    val severity: String,
    val path: String? = null
)
