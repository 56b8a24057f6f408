package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable
import io.soltemex.server.routes.TeamsChatInfo
import io.soltemex.server.routes.TeamsTeamInfo

/**
 * Microsoft Teams 계정 시험 결과
 */
@Serializable
data class TeamsProbeResponse(
    val ok: Boolean,
    val displayName: String? = null,
    val email: String? = null,
    val chats: List<TeamsChatInfo> = emptyList(),
    val teams: List<TeamsTeamInfo> = emptyList(),
    val error: String? = null
)
