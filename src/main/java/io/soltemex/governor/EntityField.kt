/*
 * Holds one field's name and its type, both as strings.
 */
package io.soltemex.governor

data class EntityField(val name: String, val type: String)
