package io.soltemex.governor

import io.soltemex.blueprint.Blueprint
import io.soltemex.blueprint.BlueprintResult

/**
 * Turn Execution
 *
 * 단일 턴의 실행 결과를 나타냅니다.
 *
 * @property turnIndex 턴 인덱스
 * @property blueprint 실행된 Blueprint
 * @property result Blueprint 실행 결과
 * @property summary 턴 요약
 * @property timestamp 타임스탬프
 */
data class TurnExecution(
    val turnIndex: Int,
    val blueprint: Blueprint?,
    val result: BlueprintResult?,
    val summary: String,
    val timestamp: Long = System.currentTimeMillis()
)
