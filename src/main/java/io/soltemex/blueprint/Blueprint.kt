package io.soltemex.blueprint

import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.impl.swissknife.SwissKnifeOp
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Blueprint — 실행 계획
 *
 * 명세(SpecSnapshot)에서 만들어진 단계 목록. BlueprintRunner가 ExecutionStep으로 바꿔 실행한다.
 */
@Serializable
data class Blueprint(
    val blueprintId: String,
    val metadata: SpecSnapshot,
    val steps: List<BlueprintStep>,
    val options: BlueprintMetadata = BlueprintMetadata()
) {
    /**
     * Each step becomes one execution step with the same id, in order: COMMAND runs as SHELL,
     * FILE_MKDIR as SHELL `mkdir -p`, FILE_WRITE as FILE_WRITE, LLM_REQUEST as an LlmStep and
     * JSON_SCHEMA as a SchemaStep that checks the step before it. A "timeoutMs" param sets the
     * step timeout.
     */
    fun toExecutionSteps(): List<ExecutionStep> = steps.mapIndexed { index, step ->
        val timeoutMs = step.params["timeoutMs"]?.toLongOrNull() ?: ExecutionStep.DEFAULT_TIMEOUT_MS
        val (op, params) = when (step.type) {
            BlueprintStepType.COMMAND -> SwissKnifeOp.SHELL to step.params
            BlueprintStepType.FILE_MKDIR -> SwissKnifeOp.SHELL to
                mapOf("command" to "mkdir -p ${shellQuote(step.params["path"] ?: ".")}")
            BlueprintStepType.FILE_WRITE -> SwissKnifeOp.FILE_WRITE to step.params
            BlueprintStepType.LLM_REQUEST -> return@mapIndexed ExecutionStep.LlmStep(
                step.id, step.prompt ?: "",
                step.target?.get("path")?.jsonPrimitive?.contentOrNull, step.target?.get("content")?.jsonPrimitive?.contentOrNull, timeoutMs
            )
            BlueprintStepType.JSON_SCHEMA -> return@mapIndexed ExecutionStep.SchemaStep(
                step.id, step.schema ?: JsonObject(emptyMap()), steps.getOrNull(index - 1)?.id, timeoutMs
            )
        }
        ExecutionStep.SwissKnifeStep(stepId = step.id, op = op, params = params, timeoutMs = timeoutMs)
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Reads a Blueprint from its JSON form (the form this class serialises to). */
        fun parse(source: String): Blueprint = json.decodeFromString(serializer(), source)

        private fun shellQuote(s: String) = "'" + s.replace("'", "'\\''") + "'"
    }
}
