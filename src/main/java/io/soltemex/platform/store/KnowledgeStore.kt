package io.soltemex.platform.store

import io.soltemex.knowledge.KnowledgeCategory
import io.soltemex.knowledge.KnowledgeDocument

/**
 * Knowledge Store — DocumentIndexer 가 쓰는 지식 문서 / 카테고리 저장소.
 *
 * 플랫폼 DB 저장소(JdbcPlatformStore)가 구현한다.
 */
interface KnowledgeStore {

    fun findDocument(documentId: String): KnowledgeDocument?

    fun listDocuments(scope: String? = null): List<KnowledgeDocument>

    /** 색인 결과 (카테고리, 요약, 내용 크기, 쉼표 구분 tags) 기록 */
    fun updateDocumentIndexInfo(
        documentId: String,
        categoryId: String?,
        summary: String?,
        contentSize: Int,
        tags: String?
    ): Boolean

    /** 카테고리마다 문서 수를 다시 센다 */
    fun updateAllCategoryDocCounts()

    fun listCategories(): List<KnowledgeCategory>

    fun findCategory(categoryId: String): KnowledgeCategory?

    fun createCategory(category: KnowledgeCategory): Boolean
}
