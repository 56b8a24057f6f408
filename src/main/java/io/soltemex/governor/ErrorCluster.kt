/*
 * Pairs a list of error categories with a list of error locations, compared by contents.
 */
package io.soltemex.governor

data class ErrorCluster(
    val categories: List<ErrorCategory>,
    val errorLocations: List<ErrorLocation>
)
