package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Inlet 설정 한 건
 */
@Serializable
data class InletResponse(
    val inletId: Long,
    val projectId: Long,
    val channelType: String,
    val channelConfigJson: String,
    val botProfileJson: String,
    val isActive: Boolean,
    val createdByUserId: Long? = null,
    val targetUserId: Long? = null,
    val createdAt: String = "",
    val updatedAt: String? = null
)
