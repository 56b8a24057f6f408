package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Session List Response DTO
 */
@Serializable
data class SessionListResponse(
    val sessions: List<SessionResponse>,
    val total: Int
)
