package io.soltemex.knowledge.vector

/**
 * 검색 결과 한 건. Natural order is by score, highest first, so sorted() ranks hits.
 */
data class VectorHit(
    val record: VectorRecord,
    val score: Float
) : Comparable<VectorHit> {
    override fun compareTo(other: VectorHit): Int = other.score.compareTo(score)
}
