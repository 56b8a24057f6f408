package io.soltemex.governor

/**
 * Equality includes file, so one name and package in two files stays distinct.
 */
data class ClassDecl(val name: String, val packageName: String, val file: SourceFile)
