package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 봇이 속한 Discord 서버(guild).
 */
@Serializable
data class DiscordGuildInfo(
    val id: String,
    val name: String
)
