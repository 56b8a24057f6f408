package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * API 카탈로그 항목 — Knowledge 문서에서 추출한 엔드포인트 하나 (ApiProbe.parseApiCatalog).
 */
@Serializable
data class ApiCatalogEntry(
    val method: String,
    val path: String,
    val baseUrl: String,
    val description: String,
    val body: String? = null,
    val scope: String
)
