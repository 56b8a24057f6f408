package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Slack 채널 하나 (POST /probe/slack).
 */
@Serializable
data class SlackChannelInfo(
    val id: String,
    val name: String,
    val isMember: Boolean,
    val isPrivate: Boolean
)
