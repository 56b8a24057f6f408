package io.soltemex.knowledge.vector

/**
 * VectorStore — 임베딩 벡터 저장소.
 *
 * search returns at most topK hits with score >= minScore, best first. A non-null filter keeps only
 * records whose metadata holds every given key with an equal value.
 */
interface VectorStore {

    val storeId: String

    /** Adds or replaces the record with the same id; returns the id */
    suspend fun addEntry(record: VectorRecord): String

    suspend fun addEntries(records: List<VectorRecord>): List<String>

    suspend fun search(embedding: FloatArray, topK: Int, minScore: Float, filter: Map<String, String>? = null): List<VectorHit>

    suspend fun getEntry(id: String): VectorRecord?

    suspend fun removeEntry(id: String): Boolean

    /** Removes every record of one source document; returns how many were removed */
    suspend fun removeBySource(source: String): Int

    suspend fun count(): Int

    suspend fun clear()

    suspend fun isAvailable(): Boolean
}
