package io.soltemex.knowledge

/**
 * KnowledgeCategory — 지식 문서 분류.
 *
 * docCount and totalSize (characters) are kept by the store, which refreshes them after indexing.
 */
data class KnowledgeCategory(
    val categoryId: String,
    val scope: String = "global",
    val name: String,
    val summary: String = "",
    val parentId: String? = null,
    val docCount: Int = 0,
    val totalSize: Long = 0L,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
