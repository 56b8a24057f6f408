/*
 * Holds a class name with its path and content string together.
 */
package io.soltemex.governor

data class JwtClass(val name: String, val path: String, val content: String)
