package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 인덱스 재구축 요청 결과 — queued 는 재구축 대기에 들어간 문서 수.
 */
@Serializable
data class IndexRebuildResponse(
    val queued: Int,
    val skipped: Int = 0,
    val errors: Int = 0,
    val message: String
)
