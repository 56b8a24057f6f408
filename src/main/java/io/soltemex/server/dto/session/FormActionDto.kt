package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Form Action DTO — 폼 카드의 버튼. style 은 FormCard 액션 스타일의 이름.
 */
@Serializable
data class FormActionDto(
    val id: String,
    val label: String,
    val style: String
)
