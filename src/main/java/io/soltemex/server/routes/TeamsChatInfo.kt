package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Microsoft Teams 채팅 하나 (POST /probe/teams).
 */
@Serializable
data class TeamsChatInfo(
    val id: String,
    val topic: String?,
    val type: String?
)
