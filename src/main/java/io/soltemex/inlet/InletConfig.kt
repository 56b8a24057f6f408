package io.soltemex.inlet

/**
 * Inlet 설정 (inlet_configs 테이블의 한 행).
 *
 * 채널(플러그인) 종류, 채널 설정 JSON, 봇 프로필 JSON을 담는다. inletId 0 means not stored yet;
 * InletStore.create returns a copy with the generated id.
 */
data class InletConfig(
    val inletId: Long = 0L,
    val projectId: Long,
    val channelType: String,
    val channelConfigJson: String,
    val botProfileJson: String,
    val isActive: Boolean = true,
    val createdByUserId: Long? = null,
    val targetUserId: Long? = null,
    val createdAt: String = "",
    val updatedAt: String? = null
)
