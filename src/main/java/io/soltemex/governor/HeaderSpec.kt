package io.soltemex.governor

/**
 * HTTP 헤더 체인의 헤더 하나 — 값이 다른 헤더/응답에서 올 때 [source]에 출처를 둔다.
 */
data class HeaderSpec(val name: String, val value: String, val source: String? = null)
