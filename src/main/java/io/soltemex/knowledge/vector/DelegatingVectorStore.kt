/*
 * Wraps another VectorStore and hands every interface call straight to it, adding two search
 * helpers on top. searchBySource narrows the delegate's own search with a single "sourceId"
 * metadata filter. searchFiltered instead runs an unfiltered delegate search, applies the caller's
 * predicate to each hit in memory and keeps the first topK that pass. If the predicate rejects
 * many hits, it can return fewer than topK even when more matching records exist.
 */
package io.soltemex.knowledge.vector

/**
 * Holds no state of its own, so two wrappers around the same delegate see and change the same
 * entries.
 */
class DelegatingVectorStore(
    private val delegate: VectorStore
) : VectorStore {

    override val storeId: String get() = delegate.storeId

    override suspend fun addEntry(record: VectorRecord): String = delegate.addEntry(record)

    override suspend fun addEntries(records: List<VectorRecord>): List<String> = delegate.addEntries(records)

    /**
     * The metadata filter map goes through unchanged, so its matching rules are whatever the
     * delegate applies.
     */
    override suspend fun search(embedding: FloatArray, topK: Int, minScore: Float, filter: Map<String, String>?): List<VectorHit> = delegate.search(embedding, topK, minScore, filter)

    override suspend fun getEntry(id: String): VectorRecord? = delegate.getEntry(id)

    override suspend fun removeEntry(id: String): Boolean = delegate.removeEntry(id)

    override suspend fun removeBySource(source: String): Int = delegate.removeBySource(source)

    override suspend fun count(): Int = delegate.count()

    override suspend fun clear() = delegate.clear()

    override suspend fun isAvailable(): Boolean = delegate.isAvailable()

    /** source 단위 검색 */
    suspend fun searchBySource(
        embedding: FloatArray,
        sourceId: String,
        topK: Int = 10,
        minScore: Float = 0f
    ): List<VectorHit> = delegate.search(
        embedding = embedding,
        topK = topK,
        minScore = minScore,
        filter = mapOf("sourceId" to sourceId)
    )

    /** 커스텀 필터 (hit 단위): topK의 3배를 가져온 뒤 필터링 */
    suspend fun searchFiltered(
        embedding: FloatArray,
        topK: Int = 10,
        minScore: Float = 0f,
        filter: (VectorHit) -> Boolean
    ): List<VectorHit> = delegate
        .search(embedding, topK * 3, minScore)
        .filter(filter)
        .take(topK)
}
