package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * SQL 실행 결과의 컬럼 머리 (이름, 타입, 표시 폭).
 */
@Serializable
data class DbColumnMeta(
    val name: String,
    val type: String?,
    val displaySize: Int
)
