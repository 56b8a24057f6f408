/*
 * Groups ClassDecl elements for Kotlin Grouping operations, keyed by each declaration's file path.
 */
package io.soltemex.governor

/**
 * ClassDecl을 file.name 기준으로 그루핑
 */
internal class ClassDeclGrouping(
    private val source: Iterable<ClassDecl>,
) : Grouping<ClassDecl, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: ClassDecl) = element.file.path
}
