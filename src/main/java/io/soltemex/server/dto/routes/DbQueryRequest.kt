package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * DB 탐색기 SQL 실행 요청
 */
@Serializable
data class DbQueryRequest(
    val sql: String,
    val catalog: String? = null,
    val timeout: Int = 30,
    val maxRows: Int = 1000
)
