package io.soltemex.server.routes

import io.soltemex.platform.model.MemberRole
import io.soltemex.server.config.UserPrincipal

/**
 * 프로젝트 접근 컨텍스트.
 */
data class ProjectAccessContext(
    val principal: UserPrincipal,
    val projectId: Long,
    val projectRole: MemberRole
)
