package io.soltemex.knowledge.chunk

/**
 * Chunker — 문서를 임베딩 단위의 조각으로 나눈다.
 */
interface Chunker {
    /**
     * Chunks come back in document order with index 0, 1, 2, …; blank content gives none.
     */
    fun chunk(content: String, sourceId: String): List<Chunk>
}
