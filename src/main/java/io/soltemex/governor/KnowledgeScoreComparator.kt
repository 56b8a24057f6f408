/*
 * Orders search hits by the wrapped category comparator first, then by descending score when
 * categories tie.
 */
package io.soltemex.governor

import io.soltemex.knowledge.retrieval.SearchHit

internal class KnowledgeScoreComparator(
    private val comparator: KnowledgeCategoryComparator
) : Comparator<SearchHit> {
    override fun compare(a: SearchHit, b: SearchHit): Int {
        val categoryCompare = comparator.compare(a, b)
        if (categoryCompare != 0) return categoryCompare
        // Comparing b before a puts higher scores first.
        return b.score.compareTo(a.score)
    }
}
