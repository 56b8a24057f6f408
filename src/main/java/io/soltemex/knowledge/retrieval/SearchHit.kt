package io.soltemex.knowledge.retrieval

import io.soltemex.knowledge.chunk.Chunk
import io.soltemex.knowledge.vector.VectorHit

/**
 * 검색 히트: 조각 하나와 그 점수.
 *
 * @property id 조각(벡터 레코드) id
 */
data class SearchHit(
    val id: String,
    val score: Float,
    val chunk: Chunk
) {
    /** 원본 문서 id (the record's source) */
    val documentId: String get() = chunk.sourceId

    val text: String get() = chunk.text

    companion object {
        fun fromVectorHit(hit: VectorHit): SearchHit = SearchHit(
            id = hit.record.id,
            score = hit.score,
            chunk = Chunk(hit.record.id, hit.record.source, hit.record.chunkIndex, hit.record.text, hit.record.metadata)
        )
    }
}
