package io.soltemex.governor

import kotlin.collections.Grouping

class PackagePrefixGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * The key is the first three dot-separated segments, so "io.soltemex.governor.CodeFixer" maps to
     * "io.soltemex.governor". Shorter names are their own key.
     */
    override fun keyOf(element: String) = element.split(".").take(3).joinToString(".")
}
