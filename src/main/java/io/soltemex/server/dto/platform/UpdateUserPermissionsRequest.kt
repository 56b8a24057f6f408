package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 사용자 권한 수정 요청 (관리자) — null 이면 바꾸지 않는다.
 */
@Serializable
data class UpdateUserPermissionsRequest(
    val isAdmin: Boolean? = null,
    val canCreateProject: Boolean? = null
)
