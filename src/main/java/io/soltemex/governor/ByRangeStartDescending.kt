/*
 * Orders integer ranges so that the one starting latest comes first.
 */
package io.soltemex.governor

import java.util.Comparator

class ByRangeStartDescending<T> : Comparator<IntRange> {
    override fun compare(a: IntRange, b: IntRange): Int {
        return compareValues(b.first, a.first)
    }
}
