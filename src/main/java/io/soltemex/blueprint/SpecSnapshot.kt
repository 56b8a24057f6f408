package io.soltemex.blueprint

import kotlinx.serialization.Serializable

/**
 * Blueprint가 만들어진 명세의 요약: 어떤 명세(specKey)를 언제, 누가 컴파일했는가.
 */
@Serializable
data class SpecSnapshot(
    val specKey: String,
    val compiledAt: String,
    val compiledBy: String
)
