package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonElement

/**
 * 노드 하나를 실행한 결과 ([HlwRunner.runNode]).
 */
sealed class NodeRunResult {
    data class Success(val output: JsonElement?) : NodeRunResult()
    data class Failure(val error: String) : NodeRunResult()
}
