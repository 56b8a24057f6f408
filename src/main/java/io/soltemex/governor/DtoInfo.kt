/*
 * Holds a name, package and fields as pairs of strings.
 */
package io.soltemex.governor

data class DtoInfo(val name: String, val pkg: String, val fields: List<Pair<String, String>>)
