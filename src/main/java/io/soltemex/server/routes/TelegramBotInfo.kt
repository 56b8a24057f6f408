package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Telegram 봇 계정 정보 (POST /probe/telegram).
 */
@Serializable
data class TelegramBotInfo(
    val botId: Long?,
    val username: String?,
    val name: String?
)
