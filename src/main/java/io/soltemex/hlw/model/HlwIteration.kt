package io.soltemex.hlw.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Repeat 본문 실행 중의 반복 정보 (index는 0부터).
 */
@Serializable
data class HlwIteration(
    val index: Int,
    val total: Int,
    val item: JsonElement
)
