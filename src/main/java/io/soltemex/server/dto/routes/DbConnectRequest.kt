package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * DB 탐색기 연결 요청 — driver 별 URL 을 host, port, database 로 만든다.
 */
@Serializable
data class DbConnectRequest(
    val driver: String,
    val host: String = "",
    val port: Int = 0,
    val database: String = "",
    val username: String = "",
    val password: String = ""
)
