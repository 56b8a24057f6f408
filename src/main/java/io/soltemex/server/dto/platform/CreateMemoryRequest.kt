package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 메모리 생성 요청 — 알 수 없는 type 은 CONTEXT 로 저장된다.
 */
@Serializable
data class CreateMemoryRequest(
    val type: String = "CONTEXT",
    val title: String,
    val content: String,
    val keywords: String? = null
)
