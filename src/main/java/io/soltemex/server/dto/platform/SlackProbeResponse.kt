package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable
import io.soltemex.server.routes.SlackChannelInfo
import io.soltemex.server.routes.SlackWorkspaceInfo

/**
 * Slack 봇 토큰 시험 결과
 */
@Serializable
data class SlackProbeResponse(
    val ok: Boolean,
    val workspace: SlackWorkspaceInfo? = null,
    val channels: List<SlackChannelInfo> = emptyList(),
    val error: String? = null
)
