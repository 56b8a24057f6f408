package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 터미널 WebSocket 메시지 (양방향).
 *
 * 서버 → 클라이언트: "output" (data), "exit" (exitCode), "error" (message)
 * 클라이언트 → 서버: "input" (data), "resize" (cols, rows)
 */
@Serializable
data class TerminalMessage(
    val type: String,
    val data: String? = null,
    val message: String? = null,
    val exitCode: Int? = null,
    val cols: Int? = null,
    val rows: Int? = null
)
