/*
 * Serializable value-and-label pair; the description may be omitted and defaults to null.
 */
package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

@Serializable
data class FormOptionDto(
    val value: String,
    val label: String,
    val description: String? = null
)
