package io.soltemex.hlw.validation

/**
 * 검증 문제 하나 — path: 문제 위치 (예: "nodes[2](fetch).onError"), message: 설명.
 */
data class ValidationIssue(
    val path: String,
    val message: String
)
