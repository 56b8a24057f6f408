package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * DB 탐색기 스키마(카탈로그) 항목과 그 안의 테이블 수.
 */
@Serializable
data class DbSchemaInfo(
    val catalog: String?,
    val schema: String?,
    val tableCount: Int
)
