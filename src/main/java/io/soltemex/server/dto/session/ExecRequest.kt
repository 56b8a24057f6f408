package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 샌드박스 명령 실행 요청 — timeout 은 초 단위이며 1~30 으로 제한된다.
 */
@Serializable
data class ExecRequest(
    val command: String = "",
    val workingDir: String = ".",
    val timeout: Int = 30
)
