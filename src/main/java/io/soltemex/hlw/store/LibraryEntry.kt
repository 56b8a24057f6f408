package io.soltemex.hlw.store

import kotlinx.serialization.json.JsonObject

/**
 * 노드 라이브러리 항목 — 검증된 step 하나 (hlx_node_library 한 행).
 *
 * @param urlPattern API_CALL 의 URL 패턴 (없으면 null)
 * @param stepJson 재사용할 step 객체
 * @param successCount 검증(성공) 횟수
 */
data class LibraryEntry(
    val id: String,
    val summary: String,
    val tags: List<String> = emptyList(),
    val domain: String? = null,
    val stepType: String,
    val method: String? = null,
    val urlPattern: String? = null,
    val inputVars: List<String> = emptyList(),
    val outputVars: List<String> = emptyList(),
    val stepJson: JsonObject,
    val sourceDescription: String = "",
    val successCount: Int = 1,
    val createdAt: Long = System.currentTimeMillis(),
    val lastUsedAt: Long = System.currentTimeMillis()
)
