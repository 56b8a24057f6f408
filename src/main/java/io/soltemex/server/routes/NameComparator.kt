/*
 * Comparator that orders sandbox file entries by name in natural order.
 */
package io.soltemex.server.routes

internal class NameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Both arguments are cast, so a non-SandboxFileEntry value throws ClassCastException.
        val l = (o1 as SandboxFileEntry).name
        val r = (o2 as SandboxFileEntry).name
        return compareValues(l, r)
    }
}
