package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable
import io.soltemex.server.routes.TelegramBotInfo
import io.soltemex.server.routes.TelegramChatInfo

/**
 * Telegram 봇 토큰 시험 결과 — 인자는 위치 순서로 전달된다. bot 은 성공한 때만 채워진다.
 */
@Serializable
data class TelegramProbeResponse(
    val success: Boolean,
    val bot: TelegramBotInfo? = null,
    val chats: List<TelegramChatInfo> = emptyList(),
    val error: String? = null
)
