/*
 * Groups a name with field types keyed by name, plus unique fields.
 */
package io.soltemex.governor

data class EntityFields(
    val name: String,
    val fields: Map<String, String>,  // fieldName -> type
    val uniqueFields: Set<String>
)
