package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 카테고리 목록
 */
@Serializable
data class CategoryListResponse(
    val items: List<CategoryResponse>,
    val totalCount: Int
)
