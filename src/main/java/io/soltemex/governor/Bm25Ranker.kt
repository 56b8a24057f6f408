package io.soltemex.governor

import kotlin.math.ln

/**
 * BM25 순위 — 질의어와 청크 본문을 토큰으로 나눠 Okapi BM25 점수를 매긴다.
 *
 * 토큰은 소문자 영숫자/한글 연속 구간이며, 한글 토큰은 2글자 n-gram도 더해 조사가 붙은 말도 맞춘다.
 */
object Bm25Ranker {
    private const val K1 = 1.2
    private const val B = 0.75
    private val tokenRegex = Regex("""[\p{L}\p{N}]+""")

    fun tokenize(text: String): List<String> =
        tokenRegex.findAll(text.lowercase()).flatMap { m ->
            val t = m.value
            if (t.any { it in '\uAC00'..'\uD7A3' } && t.length > 2) sequenceOf(t) + t.windowed(2).asSequence() else sequenceOf(t)
        }.toList()

    /**
     * 점수를 [DocChunk.score]에 넣어 높은 순으로 돌려준다 (같은 점수는 입력 순서 유지).
     */
    fun rankDocuments(query: String, chunks: List<DocChunk>): List<DocChunk> {
        if (chunks.isEmpty()) return emptyList()
        val terms = tokenize(query).distinct()
        val docs = chunks.map { tokenize(it.text) }
        val avgLen = docs.sumOf { it.size }.toDouble() / docs.size
        val df = terms.associateWith { term -> docs.count { term in it } }
        val n = docs.size
        return chunks.mapIndexed { i, chunk ->
            val tf = docs[i].groupingBy { it }.eachCount()
            val len = docs[i].size
            val score = terms.sumOf { term ->
                val f = tf[term] ?: 0
                if (f == 0) 0.0 else {
                    val idf = ln(1.0 + (n - df.getValue(term) + 0.5) / (df.getValue(term) + 0.5))
                    idf * f * (K1 + 1) / (f + K1 * (1 - B + B * len / avgLen.coerceAtLeast(1.0)))
                }
            }
            chunk.copy(score = score)
        }.sortedByDescending { it.score }
    }
}
