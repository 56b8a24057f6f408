package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.model.HlwStatus
import kotlinx.serialization.json.JsonElement

/**
 * 노드 하나의 실행 기록.
 *
 * @param decision DECIDE 노드가 고른 분기 키
 * @param inputJson 노드가 읽은 input 변수의 값 (JSON 텍스트)
 * @param summary 출력 요약 (한 줄)
 * @param startedAt 시작 시각, endedAt 끝난 시각 (ISO-8601)
 */
data class NodeRecord(
    val nodeId: String,
    val nodeType: HlwNodeType,
    val status: HlwStatus,
    val output: JsonElement? = null,
    val durationMs: Long = 0,
    val errorMessage: String? = null,
    val tokensUsed: Int = 0,
    val costCents: Int = 0,
    val model: String? = null,
    val decision: String? = null,
    val inputJson: String? = null,
    val summary: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null
)
