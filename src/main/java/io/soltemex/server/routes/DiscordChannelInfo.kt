package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 봇이 볼 수 있는 Discord 채널과 그 서버(guild).
 */
@Serializable
data class DiscordChannelInfo(
    val id: String,
    val name: String,
    val guildId: String,
    val guildName: String,
    val type: Int
)
