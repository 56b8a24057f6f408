package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * A single option in a form field.
 *
 * @param value Value of the option
 * @param label Display text
 * @param description Optional description
 */
@Serializable
data class FormOption(
    val value: String,
    val label: String,
    val description: String? = null
)
