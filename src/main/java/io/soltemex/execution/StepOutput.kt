package io.soltemex.execution

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 단계 1건의 출력.
 *
 * [value] 는 Executor 가 돌려준 JSON. 셸 단계의 stdout / exitCode 는 [value] 에서 읽는다.
 */
data class StepOutput(
    val stepId: String,
    val value: JsonObject = JsonObject(emptyMap()),
    val stdout: String? = (value["stdout"] as? JsonPrimitive)?.contentOrNull,
    val stderr: String? = (value["stderr"] as? JsonPrimitive)?.contentOrNull,
    val exitCode: Int? = (value["exitCode"] as? JsonPrimitive)?.intOrNull,
    /** LLM 단계의 원문 응답 */
    val rawResponse: String? = null,
    /** 단계가 만든 산출물 (이름 → 값) */
    val artifacts: Map<String, Any?> = emptyMap()
)
