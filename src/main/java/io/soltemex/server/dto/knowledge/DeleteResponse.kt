package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 문서 삭제 결과 — deleted 는 지운 벡터 청크 수.
 */
@Serializable
data class DeleteResponse(
    val documentId: String,
    val deleted: Int,
    val success: Boolean
)
