package io.soltemex.knowledge

/**
 * KnowledgeDocument — 지식 문서 한 건 (원문 + 분류/요약 메타데이터).
 *
 * PlatformStore가 저장하고, KnowledgeSelector와 DocumentIndexer가 읽는다. Metadata-only listings
 * leave content null. contentSize is the content length in characters.
 */
data class KnowledgeDocument(
    val documentId: String,
    /** "global", "project:{id}", "user:{id}" 등 (빈 값과 "NONE"은 global과 같이 취급) */
    val scope: String = "global",
    val title: String,
    val note: String? = null,
    val content: String? = null,
    val contentHash: String? = null,
    val categoryId: String? = null,
    val summary: String? = null,
    /** 쉼표로 구분한 태그 */
    val tags: String? = null,
    val contentSize: Int = content?.length ?: 0,
    val chunkCount: Int = 0,
    val publishedAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
