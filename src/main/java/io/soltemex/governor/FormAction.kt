package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * 폼 카드의 버튼
 *
 * @param id 눌렀을 때 서버로 돌아오는 동작 id (예: confirm_yes, submit)
 * @param label 버튼 글자
 * @param style 버튼 모양
 */
@Serializable
data class FormAction(
    val id: String,
    val label: String,
    val style: ActionStyle = ActionStyle.DEFAULT
)
