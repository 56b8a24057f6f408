/*
 * Converts a finished PLine run into an HlwExecutionResult for a stored workflow. The exit code
 * sets the overall status. If the run reported steps, each step becomes a NodeRecord whose type
 * depends on whether it matches an LLM decision or the next unmatched generation. With no steps,
 * one "pline-main" node stands for the whole run.
 */
package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.model.HlwStatus
import io.soltemex.hlw.store.WorkflowRecord
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

object RunResultConverter {

    fun convert(
        workflow: WorkflowRecord,
        result: PLineRunResult
    ): HlwExecutionResult {
        // Exit code 0 gives COMPLETED, -1 gives ABORTED, and any other value gives FAILED.
        val status = when {
            result.exitCode == 0 -> RunStatus.COMPLETED
            result.exitCode == -1 -> RunStatus.ABORTED
            else -> RunStatus.FAILED
        }

        // 스텝마다 LLM 결정/생성 기록을 매칭하여 노드 유형과 토큰/모델 정보를 정한다
        val nodes: List<NodeRecord> = if (result.steps.isNotEmpty()) {
            // This cursor into llmGenerations advances only on a match, so a generation that no
            // step matches stays the candidate for every later step.
            var generateIdx = 0
            // Decisions are never used up: the first decision whose choice occurs in the step
            // detail wins, so one decision can label several steps.
            result.steps.map { step ->
                // 이 Action에 해당하는 LLM 결정 찾기 (detail에 choice 포함 여부)
                val matchedDecision = result.llmDecisions.find { d ->
                    step.detail?.contains(d.choice) == true
                }
                // 아직 매칭되지 않은 IO Generate 찾기 (instruction 키워드 매칭)
                val matchedGeneration = if (matchedDecision == null && generateIdx < result.llmGenerations.size) {
                    val candidate = result.llmGenerations[generateIdx]
                    // 스텝 이름을 단어로 나누어 instruction과 매칭
                    val stepLower = step.name.lowercase()
                    val keywords = stepLower.split(" ")
                    val instrLower = candidate.instruction.lowercase()
                    // Words of one character, and the empty pieces that double spaces leave, are
                    // skipped. For example, the step "Write report" matches the instruction "Write
                    // a short report" on "write".
                    if (keywords.any { kw -> kw.length > 1 && instrLower.contains(kw) }) {
                        generateIdx++
                        candidate
                    } else null
                } else null

                // Decision values win over generation values, and tokens fall back to 0 below when
                // neither matched.
                val nodeTokens = matchedDecision?.tokens ?: matchedGeneration?.tokens
                val nodeModel = matchedDecision?.model ?: matchedGeneration?.model

                // The step name "Fetch Data" becomes nodeId "fetch-data". Step statuses other than
                // "success" and "fail" become PENDING.
                NodeRecord(
                    nodeId = step.name.replace(" ", "-").lowercase(),
                    nodeType = when {
                        matchedDecision != null -> HlwNodeType.DECIDE
                        matchedGeneration != null -> HlwNodeType.TRANSFORM
                        else -> HlwNodeType.ACT
                    },
                    status = when (step.status) {
                        "success" -> HlwStatus.SUCCESS
                        "fail" -> HlwStatus.FAILED
                        else -> HlwStatus.PENDING
                    },
                    output = step.detail?.let { buildJsonObject { put("detail", JsonPrimitive(it)) } },
                    durationMs = step.durationMs,
                    errorMessage = if (step.status == "fail") step.detail else null,
                    tokensUsed = nodeTokens ?: 0,
                    costCents = 0,
                    model = nodeModel
                )
            }
        } else {
            // Parsed outputJson is preferred; otherwise the node keeps only the last 2000
            // characters of stdout.
            val output = result.outputJson ?: buildJsonObject {
                put("stdout", JsonPrimitive(result.stdout.takeLast(2000)))
            }
            listOf(
                NodeRecord(
                    nodeId = "pline-main",
                    nodeType = HlwNodeType.ACT,
                    status = if (result.exitCode == 0) HlwStatus.SUCCESS else HlwStatus.FAILED,
                    output = output,
                    durationMs = result.durationMs,
                    errorMessage = if (result.exitCode != 0) result.stderr.takeLast(1000) else null,
                    tokensUsed = 0,
                    costCents = 0,
                    model = null
                )
            )
        }

        // An aborted run (-1) also carries an error, because only exit code 0 clears it. The
        // context always starts empty.
        return HlwExecutionResult(
            executionId = workflow.workflowId,
            status = status,
            context = HlwContext(),
            nodeRecords = nodes,
            totalDurationMs = result.durationMs,
            error = if (result.exitCode != 0) result.stderr.takeLast(500) else null,
            scenarioName = workflow.name
        )
    }
}
