package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 지식 카테고리 한 항목
 */
@Serializable
data class CategoryResponse(
    val categoryId: String,
    val scope: String = "global",
    val name: String,
    val summary: String = "",
    val docCount: Int = 0,
    val totalSize: Long = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
