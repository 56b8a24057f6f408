package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Microsoft Teams 팀 하나 (POST /probe/teams).
 */
@Serializable
data class TeamsTeamInfo(
    val id: String,
    val name: String?
)
