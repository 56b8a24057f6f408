package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.governor.LlmMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.TimeUnit

/**
 * Claude Code Provider — 로컬 Claude Code CLI 를 print 모드로 실행하는 LlmProvider.
 *
 * `claude -p <prompt> --output-format json --model <model> [--system-prompt <system>]` 를 실행하고
 * JSON 결과의 result / usage 를 LlmResponse 로 바꾼다. CLI 경로: SOLTEMEX_CLAUDE_CLI, 없으면 "claude".
 * 멀티턴 messages 는 역할 표시를 붙인 대화록 1개의 prompt 로 보낸다.
 */
class ClaudeCodeProvider(
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val cliPath: String = defaultCli(),
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS
) : LlmProvider {

    companion object {
        const val DEFAULT_MODEL = "sonnet"
        const val DEFAULT_MAX_TOKENS = 4096
        const val DEFAULT_TIMEOUT_MS = 600_000L

        fun defaultCli(): String = System.getenv("SOLTEMEX_CLAUDE_CLI")?.takeIf { it.isNotBlank() } ?: "claude"

        /** CLI 가 설치되어 `--version` 이 5초 안에 0 으로 끝나는가 */
        fun isAvailable(cliPath: String = defaultCli()): Boolean = try {
            val process = ProcessBuilder(cliPath, "--version").redirectErrorStream(true).start()
            process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0
        } catch (_: Exception) {
            false
        }

        fun create(model: String = DEFAULT_MODEL, maxTokens: Int = DEFAULT_MAX_TOKENS): ClaudeCodeProvider =
            ClaudeCodeProvider(defaultModel = model, defaultMaxTokens = maxTokens)
    }

    override suspend fun call(request: LlmRequest): LlmResponse {
        val model = request.model.ifBlank { defaultModel }
        val prompt = request.messages?.filter { it.role != LlmMessage.Role.SYSTEM }?.joinToString("\n\n") { msg ->
            val text = if (msg.role == LlmMessage.Role.TOOL_RESULT) msg.toolResultContent ?: msg.content else msg.content
            "[${msg.role}]\n$text"
        } ?: request.prompt
        val system = listOfNotNull(request.systemPrompt, request.systemPromptCacheable, request.systemPromptDynamic)
            .filter { it.isNotBlank() }.joinToString("\n\n")
        val command = mutableListOf(cliPath, "-p", prompt, "--output-format", "json", "--model", model)
        if (system.isNotBlank()) command += listOf("--system-prompt", system)
        val timeout = request.timeoutMs ?: timeoutMs

        val output = withContext(Dispatchers.IO) {
            val process = try {
                ProcessBuilder(command).redirectErrorStream(false).start()
            } catch (e: Exception) {
                throw LlmProviderException(ErrorCategory.RESOURCE_NOT_FOUND, "CLI_NOT_FOUND", "Claude Code CLI not runnable: ${e.message}")
            }
            process.outputStream.close()
            val stderr = async { process.errorStream.bufferedReader().readText() }
            val stdout = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                throw LlmProviderException(ErrorCategory.TIMEOUT, "CLI_TIMEOUT", "Claude Code CLI timed out after ${timeout}ms")
            }
            if (process.exitValue() != 0 && stdout.isBlank()) {
                val err = stderr.await().take(300)
                throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CLI_ERROR", "Claude Code CLI exited ${process.exitValue()}: $err")
            }
            stdout
        }

        val json = try {
            Json.parseToJsonElement(output.trim()).jsonObject
        } catch (e: Exception) {
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "INVALID_CLI_OUTPUT", "Claude Code CLI returned non-JSON: ${output.take(200)}")
        }
        val result = json["result"]?.jsonPrimitive?.contentOrNull ?: ""
        if (json["is_error"]?.jsonPrimitive?.booleanOrNull == true) {
            throw LlmProviderException(ErrorCategory.EXTERNAL_SERVICE_ERROR, "CLI_ERROR", "Claude Code error: ${result.take(300)}")
        }
        val usage = json["usage"] as? kotlinx.serialization.json.JsonObject
        val inputTokens = usage?.get("input_tokens")?.jsonPrimitive?.intOrNull ?: 0
        val outputTokens = usage?.get("output_tokens")?.jsonPrimitive?.intOrNull ?: 0
        val cacheRead = usage?.get("cache_read_input_tokens")?.jsonPrimitive?.intOrNull ?: 0
        val cost = json["total_cost_usd"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        LlmUsageTracker.record(provider = "claude-code", inputTokens = inputTokens, outputTokens = outputTokens,
            cacheTokens = cacheRead, costUsd = cost, durationMs = json["duration_ms"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L)
        return LlmResponse(
            content = result,
            finishReason = "stop",
            usage = LlmUsage(inputTokens, outputTokens, inputTokens + outputTokens, cacheRead, cost, model)
        )
    }

    /**
     * Returns true without stopping anything.
     */
    override suspend fun cancel(executionId: String): Boolean = true
}
