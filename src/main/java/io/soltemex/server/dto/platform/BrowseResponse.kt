package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable
import io.soltemex.server.routes.BrowseEntry

/**
 * 서버 파일 시스템 탐색 결과 (마운트 경로 선택용) — 인자는 위치 순서로 전달된다. 루트에서는 path 가 "drives".
 */
@Serializable
data class BrowseResponse(
    val path: String,
    val parent: String?,
    val entries: List<BrowseEntry>,
    val homePath: String
)
