package io.soltemex.governor

/**
 * A named class at a file path, flagged canonical or not.
 */
data class ClassDecl(
    val name: String,
    val path: String,
    val isCanonical: Boolean
)
