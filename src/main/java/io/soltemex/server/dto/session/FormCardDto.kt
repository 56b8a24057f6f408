package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Form Card DTO
 */
@Serializable
data class FormCardDto(
    val id: String,
    val title: String,
    val description: String? = null,
    val fields: List<FormFieldDto>,
    val actions: List<FormActionDto>,
    val layout: String = "INLINE"
)
