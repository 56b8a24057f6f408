package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * 폼 카드 배치 — 채팅 안에 바로(INLINE) 또는 대화상자(DIALOG)
 */
@Serializable
enum class FormLayout {
    INLINE,
    DIALOG
}
