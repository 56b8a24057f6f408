/*
 * Holds a method string and a path; equality compares both.
 */
package io.soltemex.governor

data class Endpoint(
    val method: String,
    val path: String
)
