/*
 * Records a file path, field name, value and full matched text together.
 */
package io.soltemex.governor

data class SecretOccurrence(val filePath: String, val fieldName: String, val value: String, val fullMatch: String)
