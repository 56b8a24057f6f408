package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * DB 탐색기 SQL 실행 결과 — SELECT 면 columns/rows, 그 외는 updateCount, 실패면 error.
 */
@Serializable
data class DbQueryResponse(
    val sqlType: String,
    val columns: List<DbColumnMeta> = emptyList(),
    val rows: List<List<String?>> = emptyList(),
    val rowCount: Int = 0,
    val updateCount: Int? = null,
    val executionTimeMs: Long = 0,
    val hasMore: Boolean = false,
    val error: String? = null
)
