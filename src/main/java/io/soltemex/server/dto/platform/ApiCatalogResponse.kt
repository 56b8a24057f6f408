package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable
import io.soltemex.server.routes.ApiCatalogEntry

/**
 * 프로젝트의 API 카탈로그 — source 는 "knowledge" 또는 "none".
 */
@Serializable
data class ApiCatalogResponse(
    val project: String,
    val entries: List<ApiCatalogEntry> = emptyList(),
    val source: String
)
