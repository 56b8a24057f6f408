package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 외부 DB 연결 설정 (MetaStore 에 암호화 저장).
 */
@Serializable
data class DbConfig(
    val type: String,
    val url: String? = null,
    val user: String? = null,
    val password: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
