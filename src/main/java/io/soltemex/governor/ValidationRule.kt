/*
 * Groups a field-matching regex with lists of annotation and import strings.
 */
package io.soltemex.governor

data class ValidationRule(
    val fieldPattern: Regex,
    val annotations: List<String>,
    val imports: List<String>
)
