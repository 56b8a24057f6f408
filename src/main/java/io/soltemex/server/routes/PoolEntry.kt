package io.soltemex.server.routes

/**
 * TTL 캐시 항목 — 캐시한 값과 저장 시각(ms).
 */
data class PoolEntry<T>(
    val value: T,
    val timestamp: Long
)
