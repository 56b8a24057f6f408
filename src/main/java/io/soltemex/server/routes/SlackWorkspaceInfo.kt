package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Slack 워크스페이스와 봇 계정 (POST /probe/slack).
 */
@Serializable
data class SlackWorkspaceInfo(
    val team: String?,
    val teamId: String?,
    val url: String?,
    val botUserId: String?
)
