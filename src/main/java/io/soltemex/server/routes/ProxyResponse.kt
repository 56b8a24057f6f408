package io.soltemex.server.routes

/**
 * 클라우드 프록시가 받은 응답 — 상태 코드, 헤더, 본문, Content-Type (CloudProxyRoutes 내부 결과).
 */
class ProxyResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
    val contentType: String?
)
