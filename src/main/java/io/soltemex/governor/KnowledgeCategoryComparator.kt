package io.soltemex.governor

import io.soltemex.knowledge.retrieval.SearchHit

/**
 * Comparator helpers for [ConversationalGovernor].
 * Orders knowledge hits by category rank, highest rank first.
 */
internal class KnowledgeCategoryComparator(
    private val governor: ConversationalGovernor
) : Comparator<SearchHit> {
    /**
     * b is ranked before a, so higher ranks sort first and equal ranks return 0.
     */
    override fun compare(a: SearchHit, b: SearchHit): Int =
        categoryRank(b.text).compareTo(categoryRank(a.text))

    private fun categoryRank(text: String): Int {
        // Branches are tested in order, so the first match fixes the rank.
        return when {
            // "반드시" + /api/ — 가장 위
            "반드시" in text && "/api/" in text -> 4
            // GET/POST/PUT endpoint — 두 번째
            "GET /api/" in text || "POST /api/" in text || "PUT /api/" in text -> 3
            // Base URL / 마커 — 세 번째
            "Base URL" in text || ConversationalGovernor.baseUrlMarker(governor) in text -> 2
            // /api/ 포함 — 네 번째
            "/api/" in text -> 1
            // 그 외 — 낮음
            else -> 0
        }
    }
}
