package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable
import io.soltemex.server.routes.DiscordBotInfo
import io.soltemex.server.routes.DiscordChannelInfo
import io.soltemex.server.routes.DiscordGuildInfo

/**
 * Discord 봇 토큰 시험 결과
 */
@Serializable
data class DiscordProbeResponse(
    val ok: Boolean,
    val botInfo: DiscordBotInfo? = null,
    val guilds: List<DiscordGuildInfo> = emptyList(),
    val channels: List<DiscordChannelInfo> = emptyList(),
    val error: String? = null
)
