package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 생성 요청
 */
@Serializable
data class CreateProjectRequest(
    val name: String,
    val description: String? = null,
    val defaultModel: String? = null
)
