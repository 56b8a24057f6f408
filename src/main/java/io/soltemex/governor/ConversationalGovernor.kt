package io.soltemex.governor

import io.soltemex.execution.impl.ToolUseBlock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

/**
 * Conversational Governor - resolves the user's intent and produces drafts
 * (answers, chat replies, BlueprintSpec drafts or single-file change drafts).
 */
class ConversationalGovernor(
    private val planner: Planner = DecompositionPlanner(EchoProvider()),

    private val resolver: IntentResolver =
        ComplexityBasedIntentResolver(IntentResolverConfig()),

    private val llmIntentResolver: LlmIntentResolver? = null
) {
    private val logger = LoggerFactory.getLogger(ConversationalGovernor::class.java)

    // ═══════════════════════════════════════════════════════════════════
    // Public API
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Draft generation — determine Intent, then produce a Draft.
     */
    suspend fun generateDraft(
        userMessage: String,
        history: List<ConversationMessage>,
        context: DraftContext
    ): GovernorDraftResponse {
        // The message is cut to 100 characters in the log.
        logger.debug("Generating draft for message: ${userMessage.take(100)}...")

        val intent = resolveIntent(userMessage, history, context)

        logger.debug("Resolved intent: type=${intent.intentType}, action=${intent.action}, target=${intent.target}, complexity=${intent.complexity}")

        // CHAT is tested before needsPlan, so a chat intent never reaches planning or an LLM call,
        // even when needsPlan is true.
        val draftSpec = when {
            intent.intentType == IntentType.CHAT -> DraftSpec.Chat(
                summary = buildChatResponse(userMessage, intent, context),
                metadata = mapOf("complexity" to "trivial", "needsPlan" to false)
            )
            intent.needsPlan -> buildDraftWithPlan(userMessage, intent, context)
            else -> buildSimpleDraft(userMessage, intent, context)
        }

        val title = extractTitle(userMessage)
        val assistantMessage = buildAssistantMessage(draftSpec, context, intent)

        return GovernorDraftResponse(
            draftSpec = draftSpec,
            suggestedTitle = title,
            assistantMessage = assistantMessage
        )
    }

    // ═══════════════════════════════════════════════════════════════════
    // Internal Logic
    // ═══════════════════════════════════════════════════════════════════

    private suspend fun resolveIntent(
        userMessage: String,
        history: List<ConversationMessage>,
        context: DraftContext
    ): ResolvedIntent {
        // Any exception from the LLM classifier is logged and swallowed, so a draft is still
        // produced through the rule-based resolver below rather than failing the request.
        if (llmIntentResolver != null) {
            try {
                return llmIntentResolver.resolveIntent(userMessage, history, context)
            } catch (e: Exception) {
                logger.warn("[governor] LLM intent self-classification failed, falling back to rule-based: ${e.message}")
            }
        }

        // Only the rule-based path reduces history to previous steps; the LLM resolver above
        // receives the full history.
        val previousSteps = resolver.extractFromHistory(history)
        return resolver.resolve(userMessage, context, previousSteps)
    }

    private suspend fun buildSimpleDraft(
        userMessage: String,
        intent: ResolvedIntent,
        context: DraftContext
    ): DraftSpec {
        // Only the first preferred type is used. With none, a simple draft defaults to ANSWER,
        // while a planned draft defaults to BLUEPRINT.
        val typeHint = context.preferredTypes.firstOrNull() ?: DraftType.ANSWER

        return when (typeHint) {
            DraftType.ANSWER -> DraftSpec.Answer(
                answer = buildAnswerByIntent(userMessage, intent),
                followUp = buildFollowUpByIntent(intent),
                metadata = mapOf("complexity" to intent.complexity.name, "needsPlan" to false)
            )

            DraftType.BLUEPRINT -> {
                // A single-file write becomes a SingleFileChangeDraft; everything else
                // asks the LLM for a BlueprintSpec.
                if (intent.action == Action.WRITE && intent.path != null) {
                    // The summary is capped at 200 characters of the raw message.
                    DraftSpec.SingleFileChangeDraft(
                        path = intent.path,
                        operation = ChangeOperation.CREATE_OR_OVERWRITE,
                        intentSummary = userMessage.take(200)
                    )
                } else {
                    val draft = buildBlueprintDraftFromIntent(userMessage, intent, context)
                    val request = LlmRequest(
                        systemPrompt = context.systemPrompt,
                        messages = listOf(
                            LlmMessage(role = LlmMessage.Role.USER, content = draft)
                        ),
                        maxTokens = 4096
                    )
                    val response = context.llmProvider.complete(request)
                    // If the reply is not a parseable JSON object, the raw reply is kept as an
                    // Answer. A blank reply gets the fixed failure text.
                    runCatching { parseBlueprintSpec(response.content) }.getOrElse {
                        DraftSpec.Answer(
                            answer = response.content.ifBlank { "블루프린트 스펙 생성 실패." },
                            metadata = mapOf("complexity" to intent.complexity.name, "needsPlan" to false)
                        )
                    }
                }
            }

            DraftType.OPERATION -> DraftSpec.Answer(
                answer = "Operation 모드는 파이프라인 마법사로 처리합니다. 요청을 구체화해 주세요.",
                metadata = mapOf("complexity" to intent.complexity.name, "needsPlan" to false)
            )
        }
    }

    private fun buildAnswerByIntent(userMessage: String, intent: ResolvedIntent): String {
        return when {
            intent.action == Action.RESEARCH || intent.intentType == IntentType.ANALYZE -> {
                // A folder reference lists files, no path asks the user for more detail, and any
                // other path is analysed as a file.
                val isFolder = intent.path != null && isFolderReference(intent.path)
                val isNoTarget = intent.path == null

                when {
                    isFolder -> {
                        val folderPath = intent.path!!
                        if (!listCommands.containsKey(folderPath)) {
                            listCommands[folderPath] = FolderInfo(intent.path)
                        }
                        "좋습니다. ${folderPath} 폴더의 파일 목록을 확인하겠습니다."
                    }

                    isNoTarget -> {
                        "${intent.target}이 무엇인지 추가 정보를 제공해 주시기 바랍니다. 정확한 분석을 위해 필요합니다."
                    }

                    else -> {
                        if (!listCommands.containsKey(intent.path)) {
                            listCommands[intent.path] = FolderInfo(intent.path)
                        }
                        "${intent.path} 파일 내용을 분석합니다."
                    }
                }
            }

            intent.action == Action.WRITE -> {
                "모든 수정 사항은 Draft에 기록됩니다. Seal을 찍는 내용만 실행됩니다."
            }

            else -> {
                "좋습니다. Draft를 생성하고 Seal을 찍어주시면 실행합니다."
            }
        }
    }

    private fun buildFollowUpByIntent(intent: ResolvedIntent): String? {
        return when {
            // Research intents never get a follow-up line.
            intent.action == Action.RESEARCH -> null
            intent.path != null && isFolderReference(intent.path) ->
                "` + `"
            else -> "`"
        }
    }

    private fun buildChatResponse(
        userMessage: String,
        intent: ResolvedIntent,
        context: DraftContext
    ): String {
        return when (intent.action) {
            // Chat replies differ only for RESEARCH; every other action gets the same prompt.
            Action.RESEARCH -> {
                val isFolder = intent.path != null && isFolderReference(intent.path)

                when {
                    isFolder -> {
                        "좋습니다. ${intent.path} 폴더의 `list file` 명령으로 파일 목록을 확인하겠습니다."
                    }

                    intent.path != null -> {
                        "좋습니다. ${intent.path} 파일 내용을 분석합니다."
                    }

                    else -> {
                        "${intent.target}가 사용자의 요청을 이해하지 못했습니다. 어떤 폴더를 요청하십니까?"
                    }
                }
            }

            else -> {
                "제시해 주시면 분석하겠습니다."
            }
        }
    }

    private suspend fun buildDraftWithPlan(
        userMessage: String,
        intent: ResolvedIntent,
        context: DraftContext
    ): DraftSpec {
        // Planned requests default to BLUEPRINT, unlike the ANSWER default in buildSimpleDraft.
        val typeHint = context.preferredTypes.firstOrNull() ?: DraftType.BLUEPRINT

        when (typeHint) {
            DraftType.BLUEPRINT -> {
                val draft = buildBlueprintDraftFromPlan(
                    userMessage,
                    intent,
                    context
                )

                val request = LlmRequest(
                    systemPrompt = context.systemPrompt,
                    messages = listOf(
                        LlmMessage(role = LlmMessage.Role.USER, content = draft)
                    ),
                    maxTokens = 4096
                )

                val response = context.llmProvider.complete(request)

                // Same fallback as the simple path, but needsPlan is recorded from the intent
                // instead of false.
                return runCatching { parseBlueprintSpec(response.content) }.getOrElse {
                    DraftSpec.Answer(
                        answer = response.content.ifBlank { "블루프린트 스펙 생성 실패." },
                        metadata = mapOf("complexity" to intent.complexity.name, "needsPlan" to intent.needsPlan)
                    )
                }
            }

            DraftType.ANSWER -> {
                val draft = buildAnswerDraftFromPlan(
                    userMessage,
                    intent,
                    context
                )

                val request = LlmRequest(
                    systemPrompt = context.systemPrompt,
                    messages = listOf(
                        LlmMessage(role = LlmMessage.Role.USER, content = draft)
                    ),
                    maxTokens = 4096
                )

                val response = context.llmProvider.complete(request)

                // The LLM reply is returned unparsed; a blank reply is replaced with a fixed
                // summary.
                return DraftSpec.Answer(
                    answer = response.content.ifBlank { "Analysis and recommendations." },
                    metadata = mapOf("complexity" to intent.complexity.name, "needsPlan" to intent.needsPlan)
                )
            }

            else -> {
                // OPERATION is the only type that falls here; it gets a fixed message and no LLM
                // call.
                return DraftSpec.Answer(
                    answer = "Plan-based draft for ${typeHint} is not yet implemented.",
                    metadata = mapOf("complexity" to intent.complexity.name, "needsPlan" to intent.needsPlan)
                )
            }
        }
    }

    // Format a confirmation message shown in chat after a draft is created.
    private fun buildAssistantMessage(
        draftSpec: DraftSpec,
        context: DraftContext,
        intent: ResolvedIntent
    ): String? {
        // Answer and Chat return their own text, so the Answer/Chat branches below only keep the
        // sealed when exhaustive.
        if (draftSpec is DraftSpec.Answer)
            return draftSpec.answer
        if (draftSpec is DraftSpec.Chat)
            return draftSpec.summary

        val typeLabel = when (draftSpec) {
            is DraftSpec.Answer -> DraftType.ANSWER
            is DraftSpec.BlueprintSpecDraft -> DraftType.BLUEPRINT
            is DraftSpec.OperationDraft -> DraftType.OPERATION
            is DraftSpec.SingleFileChangeDraft -> DraftType.BLUEPRINT
            is DraftSpec.Chat -> DraftType.ANSWER
        }

        // Pull the interesting fields from whichever draft subtype we got.
        val path: String?
        val target: String?

        when (draftSpec) {
            is DraftSpec.BlueprintSpecDraft -> {
                // Drafts from parseBlueprintSpec always carry ["."], so the path shown for them is
                // ".".
                path = draftSpec.targetHints.primaryPaths.firstOrNull()
                target = draftSpec.intentSummary
            }

            is DraftSpec.SingleFileChangeDraft -> {
                path = draftSpec.path
                target = draftSpec.intentSummary
            }

            is DraftSpec.OperationDraft -> {
                // Operation drafts have no file path; the operation type name fills that slot in
                // the template.
                path = draftSpec.operationType.name
                target = draftSpec.intentSummary
            }

            is DraftSpec.Answer, is DraftSpec.Chat -> {
                path = null
                target = null
            }
        }

        return KoreanResponseTemplates.draftCreated(
            typeLabel = typeLabel.name,
            complexity = intent.complexity.name,
            path = path,
            target = target
        )
    }

    private fun parseBlueprintSpec(content: String): DraftSpec {
        // Best-effort: takes the outermost JSON object found in the response.
        val text = content.trim()
        // Takes the whole text when it starts with "{". Otherwise it slices from the first "{" to
        // the last "}", so "Here:\n{\"a\":1}\nDone" yields "{\"a\":1}". Text without braces is
        // parsed as is and throws, and the callers' runCatching turns that into an Answer.
        val jsonText = if (text.startsWith("{")) text else {
            val start = text.indexOf("{")
            val end = text.lastIndexOf("}")
            if (start >= 0 && end > start) text.substring(start, end + 1) else text
        }
        // jsonObject throws if the top-level JSON is an array or primitive, which also sends
        // callers to the Answer fallback.
        val obj = Json.parseToJsonElement(jsonText).jsonObject
        // A missing jsonBlueprint becomes an empty object and a missing intentSummary becomes "".
        // primaryPaths is always ["."] and placeholders is always empty.
        val jsonBlueprint = obj["jsonBlueprint"]?.jsonObject
        return DraftSpec.BlueprintSpecDraft(
            intentSummary = obj["intentSummary"]?.jsonPrimitive?.contentOrNull ?: "",
            targetHints = TargetHints(primaryPaths = listOf(".")),
            jsonBlueprint = jsonBlueprint ?: JsonObject(emptyMap()),
            placeholders = emptyList()
        )
    }

    private fun buildBlueprintDraftFromIntent(
        userMessage: String,
        intent: ResolvedIntent,
        context: DraftContext
    ): String {
        // RESEARCH and ANALYZE both map to "read"; unlisted actions become the generic "action".
        val action = when (intent.action) {
            Action.WRITE -> "write"
            Action.RESEARCH, Action.ANALYZE -> "read"
            Action.EXECUTE -> "run"
            else -> "action"
        }
        // A missing path is sent to the LLM as "(unspecified)" rather than omitted.
        val target = intent.path ?: "(unspecified)"
        return buildString {
            appendLine("사용자 요청: $userMessage")
            appendLine("Action: $action")
            appendLine("Path: $target")
            appendLine()
            appendLine("위 정보를 기반으로 BlueprintSpec JSON draft를 작성하라.")
            appendLine("jsonBlueprint는 실행 엔진이 받을 수 있는 형태여야 한다 (steps + json_schema 등).")
            appendLine()
            appendLine("응답 형식(JSON):")
            // One-line sample reply showing the LLM the shape parseBlueprintSpec reads:
            // intentSummary plus a jsonBlueprint of steps.
            appendLine("""{"intentSummary":"...","jsonBlueprint":{"name":"...","version":"draft","steps":[{"id":"step-1","type":"llm_request","op":"review_kotlin_file_draft","prompt":"...","target":{"path":"...","content":"@file:path"}},{"id":"step-2","type":"json_schema","schema":{"type":"object","required":["summary","findings"],"properties":{"summary":{"type":"string"},"findings":{"type":"array","items":{"type":"object","required":["severity","message"],"properties":{"severity":{"type":"string","enum":["high","medium","low"]},"message":{"type":"string"},"line":{"type":"integer"},"suggestion":{"type":"string"}}}}}}}]}}""")
        }
    }

    private fun buildAnswerDraftFromPlan(
        userMessage: String,
        intent: ResolvedIntent,
        context: DraftContext
    ): String {
        return buildString {
            appendLine("사용자 요청: $userMessage")
            appendLine("복잡도: ${intent.complexity}")
            appendLine()
            appendLine("위 요청에 대해 간단한 분석 및 솔루션 제시 절차를 한 문장으로 요약해 주세요.")
            appendLine("후속 행동이나 추가 작업을 제안해 주세요.")
        }
    }

    /**
     * A first line of 1–50 non-blank characters is the title. Otherwise the first six
     * whitespace-separated words are used, cut to 50 characters. A 60-character first line "Please
     * refactor the parser so that ..." gives "Please refactor the parser so that".
     */
    private fun extractTitle(message: String): String {
        val firstLine = message.lineSequence().firstOrNull()?.trim()
        if (!firstLine.isNullOrBlank() && firstLine.length <= 50) {
            return firstLine
        }
        val words = message.split(Regex("\\s+")).take(6)
        // Only an empty message reaches the fallback title.
        return words.joinToString(" ").take(50).ifEmpty { "대화형 Draft" }
    }

    // Renders OpenAI tool calls as text action markers (READ:, WRITE:, RUN:, ...).
    private fun convertOpenAiToolCallsToMarkers(toolCalls: List<ToolUseBlock>): String =
        toolCalls.joinToString("\n") { block ->
            try {
                // Each tool call becomes one marker line. A missing argument becomes "", and an
                // unknown tool name is echoed as an OBSERVATION instead of being dropped.
                when (block.name) {
                    "read_file" -> "READ: " + (block.input["path"]?.jsonPrimitive?.content ?: "")
                    "write_file" -> {
                        val path = block.input["path"]?.jsonPrimitive?.content ?: ""
                        // The file body is framed by CONTENT/END_CONTENT so multi-line content
                        // stays one marker.
                        val content = block.input["content"]?.jsonPrimitive?.content ?: ""
                        "WRITE: " + path + "\nCONTENT:\n" + content + "\nEND_CONTENT"
                    }
                    "run_shell" -> "RUN: " + (block.input["cmd"]?.jsonPrimitive?.content ?: "")
                    "done" -> "DONE: " + (block.input["summary"]?.jsonPrimitive?.content ?: "")
                    "fail" -> "FAIL: " + (block.input["reason"]?.jsonPrimitive?.content ?: "")
                    "plugin_call" -> {
                        val pluginId = block.input["plugin_id"]?.jsonPrimitive?.content ?: ""
                        val action = block.input["action"]?.jsonPrimitive?.content ?: ""
                        // params is kept as raw JSON text, "{}" when absent.
                        val params = block.input["params"]?.toString() ?: "{}"
                        "PLUGIN: " + pluginId + " " + action + " " + params
                    }
                    "web_search" -> "WEB_SEARCH: " + (block.input["query"]?.jsonPrimitive?.content ?: "")
                    else -> "OBSERVATION: unknown OpenAI tool " + block.name + ": " + block.input
                }
            } catch (e: Exception) {
                "OBSERVATION: tool_call parse error (" + block.name + "): " + e.message
            }
        }
}

/**
 * Demo provider that treats the last user message as the assistant response.
 */
private class EchoProvider : LlmProvider {
    override suspend fun complete(request: LlmRequest): LlmResponse {
        // Echoes the last user message, or "OK" when there is none; the default planner is built
        // on this provider.
        val lastUser = request.messages.lastOrNull { it.role == LlmMessage.Role.USER }?.content
        val content = lastUser ?: "OK"
        return LlmResponse(
            content = content,
            model = "echo",
            provider = "local"
        )
    }

    override fun getName(): String = "EchoProvider"
    override fun getModel(): String = "echo"
}
