package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * DB 탐색기 컬럼 항목 — isForeignKey 는 참조 대상 "table.column" (FK 가 아니면 null).
 */
@Serializable
data class DbColumnInfo(
    val name: String,
    val type: String?,
    val size: Int,
    val nullable: Boolean,
    val isPrimaryKey: Boolean,
    val isForeignKey: String?,
    val defaultValue: String?,
    val remarks: String?
)
