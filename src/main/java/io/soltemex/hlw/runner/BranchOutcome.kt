package io.soltemex.hlw.runner

/**
 * DECIDE 노드의 분기 결과 ([HlwRunner.runDecide]) — branch: 고른 분기 키.
 */
sealed class BranchOutcome {
    data class Success(val branch: String) : BranchOutcome()
    data class Failure(val error: String) : BranchOutcome()
}
