package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW 실행 요청. fix=true 면 자동 수정 후 실행한다. 모든 필드는 생략 가능.
 */
@Serializable
data class HlwExecuteRequest(
    val variables: Map<String, String> = emptyMap(),
    val role: String? = null,
    val fix: Boolean = false
)
