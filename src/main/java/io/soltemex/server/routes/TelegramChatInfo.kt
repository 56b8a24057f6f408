package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 봇이 받은 Telegram 대화 하나 (POST /probe/telegram).
 */
@Serializable
data class TelegramChatInfo(
    val chatId: Long,
    val title: String?,
    val type: String?
)
