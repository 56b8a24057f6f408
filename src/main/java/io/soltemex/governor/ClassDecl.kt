package io.soltemex.governor

/**
 * A named class at a file path, flagged canonical or not.
 *
 * Equality includes file, so one name and package in two files stays distinct.
 */
data class ClassDecl(
    val name: String,
    val packageName: String,
    val file: SourceFile,
    val isCanonical: Boolean = false
) {
    val path: String get() = file.path
}
