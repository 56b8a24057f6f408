/*
 * Holds a dependency's line index, configuration, group, artifact and nullable version.
 */
package io.soltemex.governor

data class DepInfo(
    val lineIndex: Int,
    val config: String,
    val group: String,
    val artifact: String,
    val version: String?
)
