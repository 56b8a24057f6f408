/*
 * Names a field, its type, and the entity it belongs to.
 */
package io.soltemex.governor

data class IdInfo(val fieldName: String, val fieldType: String, val entityName: String)
