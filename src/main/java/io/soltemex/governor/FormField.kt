/*
 * Describes the input fields of a form card as a sealed, serializable hierarchy. Each subclass
 * carries an @SerialName, so kotlinx.serialization writes that tag as the class discriminator and
 * reads a field list back into the right subtype. The shared properties live on the base type,
 * while each subtype adds its own constraints, such as length and pattern for text, bounds and
 * step for numbers, and options for choices.
 */
package io.soltemex.governor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 폼 카드의 입력 필드
 *
 * 필드는 기본으로 필수(required = true)이며, 종류마다 입력 제약을 더한다.
 */
@Serializable
sealed class FormField {
    /**
     * Each subclass overrides these as constructor properties, which is what puts them into the
     * serialized JSON.
     */
    abstract val name: String
    /**
     * Hidden defaults its label to its name.
     */
    abstract val label: String
    /**
     * Defaults to true except for Checkbox and Hidden, which default to false.
     */
    abstract val required: Boolean
    abstract val hint: String?

    /** 한 줄/여러 줄 텍스트 */
    @Serializable
    @SerialName("text")
    data class Text(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val multiline: Boolean = false,
        val maxLength: Int? = null,
        val pattern: String? = null,
        val patternMessage: String? = null
    ) : FormField()

    /** 숫자 */
    @Serializable
    @SerialName("number")
    data class Number(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val min: Double? = null,
        val max: Double? = null,
        val step: Double? = null
    ) : FormField()

    /** 드롭다운 선택 */
    @Serializable
    @SerialName("select")
    data class Select(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val options: List<FormOption> = emptyList(),
        val multiple: Boolean = false
    ) : FormField()

    /** 라디오 버튼 */
    @Serializable
    @SerialName("radio")
    data class Radio(
        override val name: String,
        override val label: String,
        override val required: Boolean = true,
        override val hint: String? = null,
        val options: List<FormOption> = emptyList()
    ) : FormField()

    /** 체크박스 */
    @Serializable
    @SerialName("checkbox")
    data class Checkbox(
        override val name: String,
        override val label: String,
        override val required: Boolean = false,
        override val hint: String? = null,
        val defaultChecked: Boolean = false
    ) : FormField()

    /** 화면에 보이지 않고 값만 전달 */
    @Serializable
    @SerialName("hidden")
    data class Hidden(
        override val name: String,
        override val label: String = name,
        override val required: Boolean = false,
        override val hint: String? = null,
        val value: String
    ) : FormField()
}
