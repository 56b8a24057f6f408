package io.soltemex.knowledge.vector

import kotlin.math.sqrt

/**
 * 벡터 유사도 계산.
 */
object SimilarityUtils {

    /**
     * Cosine similarity in [-1, 1]. Vectors of different length, or with a zero norm, score 0.
     */
    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        if (a.size != b.size || a.isEmpty()) return 0f
        var dot = 0.0
        var normA = 0.0
        var normB = 0.0
        for (i in a.indices) {
            dot += a[i].toDouble() * b[i]
            normA += a[i].toDouble() * a[i]
            normB += b[i].toDouble() * b[i]
        }
        if (normA == 0.0 || normB == 0.0) return 0f
        return (dot / (sqrt(normA) * sqrt(normB))).toFloat()
    }
}
