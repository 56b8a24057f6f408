package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 파일 시스템 탐색 항목 (디렉토리 또는 드라이브) — 인자는 위치 순서로 전달된다.
 */
@Serializable
data class BrowseEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean
)
