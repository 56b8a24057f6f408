/*
 * Orders pairs by the length of their string, with the longest first.
 */
package io.soltemex.governor

import java.util.Comparator

class ByValueLengthDescending<T> : Comparator<Pair<T, String>> {
    override fun compare(a: Pair<T, String>, b: Pair<T, String>): Int =
        compareValues(b.second.length, a.second.length)
}
