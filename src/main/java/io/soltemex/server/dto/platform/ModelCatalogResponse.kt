package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable
import io.soltemex.platform.model.ModelInfo

/**
 * 모델 카탈로그 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class ModelCatalogResponse(
    val models: List<ModelInfo>
)
