package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 벡터 저장소 크기와 임베딩 상태. embeddingModel 은 임베딩이 준비된 때만 채워진다.
 */
@Serializable
data class SizeResponse(
    val count: Int,
    val collection: String,
    val embeddingReady: Boolean,
    val embeddingModel: String? = null
)
