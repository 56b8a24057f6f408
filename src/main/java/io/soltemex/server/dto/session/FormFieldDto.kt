/*
 * Holds one form field as a serializable record, with type, name and label always present and
 * every other attribute optional, most defaulting to null.
 */
package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * When decoding, absent properties take their defaults, so input with only type, name and label
 * yields a field with required set to true.
 */
@Serializable
data class FormFieldDto(
    val type: String,
    val name: String,                // 필드 식별자
    val label: String,               // 표시 라벨
    val required: Boolean = true,
    val hint: String? = null,
    val multiline: Boolean? = null,
    val maxLength: Int? = null,
    val pattern: String? = null,
    val patternMessage: String? = null,
    val min: Double? = null,
    val max: Double? = null,
    val step: Double? = null,
    val options: List<FormOptionDto>? = null,
    val multiple: Boolean? = null,
    val defaultChecked: Boolean? = null,
    val value: String? = null
)
