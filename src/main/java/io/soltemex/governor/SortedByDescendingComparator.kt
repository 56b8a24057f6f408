/*
 * Orders pairs by their Int second value, largest first, and ties compare equal.
 */
package io.soltemex.governor

// ============================================================================
// SortedByDescendingComparator
// chatV2() 에서 Pair.second 기준 내림차순 정렬
// ============================================================================

private class SortedByDescendingComparator<T> : Comparator<Pair<T, Int>> {
    /**
     * Swapping b and a reverses natural order, so (x,5) sorts before (y,2).
     */
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int = b.second.compareTo(a.second)
}
