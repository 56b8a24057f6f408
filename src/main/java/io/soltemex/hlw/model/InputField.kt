package io.soltemex.hlw.model

import kotlinx.serialization.Serializable

/**
 * Input 노드의 입력 폼 필드.
 * type: text | number | select | radio | checkbox | date | datetime | email | url | textarea
 */
@Serializable
data class InputField(
    val name: String,
    val type: String = "text",
    val label: String = name,
    val required: Boolean = false,
    val hint: String? = null,
    val options: List<Option>? = null,
    val defaultValue: String? = null,
    val maxLength: Int? = null,
    val min: Double? = null,
    val max: Double? = null,
    val step: Double? = null,
    val pattern: String? = null,
    val patternMessage: String? = null
) {
    /** select / radio 선택지 */
    @Serializable
    data class Option(
        val value: String,
        val label: String = value
    )
}
