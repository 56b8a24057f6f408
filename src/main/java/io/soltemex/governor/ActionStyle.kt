package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * 버튼 모양 — 주 동작, 보통, 위험
 */
@Serializable
enum class ActionStyle {
    PRIMARY,
    DEFAULT,
    DANGER
}
