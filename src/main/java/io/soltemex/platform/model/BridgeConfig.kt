package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * Claude Bridge 연결 설정 (MetaStore 에 암호화 저장).
 */
@Serializable
data class BridgeConfig(
    val url: String = "",
    val useV2: Boolean = true,
    val active: Boolean = false,
    val lastSeen: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis()
)
