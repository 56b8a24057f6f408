/*
 * Pairs a reassignable source file with a fixed entity type and method-name set.
 */
package io.soltemex.governor

data class RepoInfo(
    var file: SourceFile,
    val entityType: String,
    val methods: Set<String>
)
