package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Discord 봇 계정 정보 (probe 성공 시).
 */
@Serializable
data class DiscordBotInfo(
    val username: String?,
    val id: String?
)
