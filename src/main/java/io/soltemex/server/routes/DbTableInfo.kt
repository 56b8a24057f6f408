package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * DB 탐색기 테이블/뷰 항목.
 */
@Serializable
data class DbTableInfo(
    val name: String,
    val type: String?,
    val catalog: String?,
    val schema: String?,
    val remarks: String?
)
