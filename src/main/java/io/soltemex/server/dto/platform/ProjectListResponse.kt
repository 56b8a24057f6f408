package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 목록 — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class ProjectListResponse(
    val projects: List<ProjectDto>,
    val total: Int
)
