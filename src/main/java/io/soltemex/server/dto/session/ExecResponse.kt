package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * 샌드박스 명령 실행 결과
 */
@Serializable
data class ExecResponse(
    val stdout: String,
    val stderr: String,
    val exitCode: Int,
    val timedOut: Boolean,
    val elapsed: Long
)
