/*
 * Turns a user message into a draft and runs a session-based chat loop around it. Intent
 * resolution tries the optional LLM classifier first and falls back to the rule-based resolver;
 * the result picks a chat reply, a plan-based draft or a simple draft. In chat, the LLM either
 * answers in text, calls execute_task to enter the draft path, or calls agent tools, which run one
 * step at a time. Each step leaves its results in the session's toolTurn for a later "/continue".
 * Drafts that need running become a TaskSlot awaiting confirmation, and a confirming answer runs
 * the blueprint. The sessions map and the volatile planner, classifier and defaultProvider
 * (replaced together by useLlm) are state shared by all callers.
 */
package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.execution.impl.ToolUseBlock
import io.soltemex.governor.tools.ToolClassifier
import io.soltemex.governor.tools.ToolExecutor
import io.soltemex.server.registry.ServiceRegistry
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.slf4j.LoggerFactory

/**
 * Conversational Governor - resolves the user's intent and produces drafts
 * (answers, chat replies, BlueprintSpec drafts or single-file change drafts).
 */
class ConversationalGovernor(
    @Volatile private var planner: Planner = DecompositionPlanner(EchoProvider()),

    private val resolver: IntentResolver =
        ComplexityBasedIntentResolver(IntentResolverConfig()),

    @Volatile private var llmIntentResolver: LlmIntentResolver? = null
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
        logger.debug("Generating draft for message: ${userMessage.take(100)}...")

        // Resolution happens before anything else because every later branch reads intentType,
        // needsPlan, action, path and complexity from this result.
        val intent = resolveIntent(userMessage, history, context)

        logger.debug("Resolved intent: type=${intent.intentType}, action=${intent.action}, target=${intent.target}, complexity=${intent.complexity}")

        // Branch order matters: a CHAT intent always yields a Chat draft, even if needsPlan is
        // true. For example, intentType=CHAT with needsPlan=true still takes the first branch and
        // never reaches the planner. Only non-chat intents are split by needsPlan.
        val draftSpec = when {
            intent.intentType == IntentType.CHAT -> DraftSpec.Chat(
                summary = buildChatResponse(userMessage, intent, context),
                metadata = mapOf("complexity" to "trivial", "needsPlan" to false)
            )
            intent.needsPlan -> buildDraftWithPlan(userMessage, intent, context)
            else -> buildSimpleDraft(userMessage, intent, context)
        }

        // The title always comes from the message passed in. In chat that is the execute_task
        // argument or the raw message, not the resolved intent.
        val title = extractTitle(userMessage)
        // For Answer and Chat drafts this is just their text; other draft kinds get a templated
        // confirmation line.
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
        // Any exception from the LLM classifier but a cancellation is logged and swallowed, so a
        // draft is still produced through the rule-based resolver below rather than failing the
        // request.
        val llmIntentResolver = llmIntentResolver
        // The volatile field was copied into a local above, so the null check and the call see the
        // same instance even if useLlm swaps the field concurrently.
        if (llmIntentResolver != null) {
            try {
                return llmIntentResolver.resolveIntent(userMessage, history, context)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // CancellationException is itself an Exception, so without this rethrow the
                // general catch below would swallow coroutine cancellation and keep working on a
                // cancelled request.
                throw e
            } catch (e: Exception) {
                logger.warn("[governor] LLM intent self-classification failed, falling back to rule-based: ${e.message}")
            }
        }

        // The rule-based path needs prior steps pulled from history first; resolve then combines
        // them with the current message and context.
        val previousSteps = resolver.extractFromHistory(history)
        return resolver.resolve(userMessage, context, previousSteps)
    }

    private suspend fun buildSimpleDraft(
        userMessage: String,
        intent: ResolvedIntent,
        context: DraftContext
    ): DraftSpec {
        // Only the first preferred type counts, and with no preference a simple draft defaults to
        // ANSWER (the plan path defaults to BLUEPRINT instead).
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
                    // path is non-null here because of the check above. The operation is always
                    // CREATE_OR_OVERWRITE, and the summary keeps at most the first 200 characters
                    // of the message.
                    DraftSpec.SingleFileChangeDraft(
                        path = intent.path,
                        operation = ChangeOperation.CREATE_OR_OVERWRITE,
                        intentSummary = userMessage.take(200)
                    )
                } else {
                    val draft = buildBlueprintDraftFromIntent(userMessage, intent, context)
                    // The same prompt text goes both in prompt and as the single USER message, so
                    // providers that read either field see identical input; the reply is capped at
                    // 4096 tokens.
                    val request = LlmRequest(
                        action = LlmAction.COMPLETE, prompt = draft, model = context.llmProvider.defaultModel,
                        systemPrompt = context.systemPrompt,
                        messages = listOf(
                            LlmMessage(role = LlmMessage.Role.USER, content = draft)
                        ),
                        maxTokens = 4096
                    )
                    val response = context.llmProvider.call(request)
                    // If the reply holds no parseable JSON object, the draft degrades to an Answer
                    // carrying the raw reply, or a fixed failure text when the reply is blank.
                    runCatching { parseBlueprintSpec(response.content) }.getOrElse {
                        DraftSpec.Answer(
                            answer = response.content.ifBlank { "블루프린트 스펙 생성 실패." },
                            metadata = mapOf("complexity" to intent.complexity.name, "needsPlan" to false)
                        )
                    }
                }
            }

            // OPERATION is never drafted here; it always returns a fixed Answer that sends the
            // user to the pipeline wizard.
            DraftType.OPERATION -> DraftSpec.Answer(
                answer = "Operation 모드는 파이프라인 마법사로 처리합니다. 요청을 구체화해 주세요.",
                metadata = mapOf("complexity" to intent.complexity.name, "needsPlan" to false)
            )
        }
    }

    private fun buildAnswerByIntent(userMessage: String, intent: ResolvedIntent): String {
        return when {
            // Both a RESEARCH action and an ANALYZE intent type land here, and the answer depends
            // on whether path is a folder, absent, or a file.
            intent.action == Action.RESEARCH || intent.intentType == IntentType.ANALYZE -> {
                val isFolder = intent.path != null && isFolderReference(intent.path)
                val isNoTarget = intent.path == null

                when {
                    isFolder -> {
                        val folderPath = intent.path!!
                        // A path is recorded in listCommands only the first time, so repeated
                        // requests for the same path keep the original FolderInfo entry.
                        if (!listCommands.containsKey(folderPath)) {
                            listCommands[folderPath] = FolderInfo(intent.path)
                        }
                        "좋습니다. ${folderPath} 폴더의 파일 목록을 확인하겠습니다."
                    }

                    // With no path there is nothing to list or read, so the reply asks for more
                    // information about the target instead.
                    isNoTarget -> {
                        "${intent.target}이 무엇인지 추가 정보를 제공해 주시기 바랍니다. 정확한 분석을 위해 필요합니다."
                    }

                    else -> {
                        // File paths are recorded in listCommands the same way as folders, under
                        // the path string as key.
                        if (!listCommands.containsKey(intent.path)) {
                            listCommands[intent.path] = FolderInfo(intent.path)
                        }
                        "${intent.path} 파일 내용을 분석합니다."
                    }
                }
            }

            // WRITE answers never carry a path; they only state that changes go into the draft and
            // run once sealed.
            intent.action == Action.WRITE -> {
                "모든 수정 사항은 Draft에 기록됩니다. Seal을 찍는 내용만 실행됩니다."
            }

            else -> {
                "좋습니다. Draft를 생성하고 Seal을 찍어주시면 실행합니다."
            }
        }
    }

    /**
     * RESEARCH gets no follow-up. Otherwise one of two fixed strings is chosen by whether the path
     * looks like a folder (see isFolderReference).
     */
    private fun buildFollowUpByIntent(intent: ResolvedIntent): String? {
        return when {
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
        // Only RESEARCH gets a tailored reply (folder, file, or unknown target). Every other
        // action returns one fixed sentence regardless of the message.
        return when (intent.action) {
            Action.RESEARCH -> {
                // Unlike buildAnswerByIntent, this path never records anything in listCommands; it
                // only shapes the text.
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
        // Plan-based drafts default to BLUEPRINT when no type is preferred, unlike simple drafts,
        // which default to ANSWER.
        val typeHint = context.preferredTypes.firstOrNull() ?: DraftType.BLUEPRINT

        when (typeHint) {
            DraftType.BLUEPRINT -> {
                // This prompt includes the planner's step list (see buildBlueprintDraftFromPlan),
                // so the planner runs before the LLM call.
                val draft = buildBlueprintDraftFromPlan(
                    userMessage,
                    intent,
                    context
                )

                val request = LlmRequest(
                    action = LlmAction.COMPLETE, prompt = draft, model = context.llmProvider.defaultModel,
                    systemPrompt = context.systemPrompt,
                    messages = listOf(
                        LlmMessage(role = LlmMessage.Role.USER, content = draft)
                    ),
                    maxTokens = 4096
                )

                val response = context.llmProvider.call(request)

                // Same fallback as the simple path, except that needsPlan is copied from the
                // intent rather than fixed to false.
                return runCatching { parseBlueprintSpec(response.content) }.getOrElse {
                    DraftSpec.Answer(
                        answer = response.content.ifBlank { "블루프린트 스펙 생성 실패." },
                        metadata = mapOf("complexity" to intent.complexity.name, "needsPlan" to intent.needsPlan)
                    )
                }
            }

            DraftType.ANSWER -> {
                // The plan-based ANSWER prompt asks for a short analysis; the planner is not
                // consulted on this branch.
                val draft = buildAnswerDraftFromPlan(
                    userMessage,
                    intent,
                    context
                )

                val request = LlmRequest(
                    action = LlmAction.COMPLETE, prompt = draft, model = context.llmProvider.defaultModel,
                    systemPrompt = context.systemPrompt,
                    messages = listOf(
                        LlmMessage(role = LlmMessage.Role.USER, content = draft)
                    ),
                    maxTokens = 4096
                )

                val response = context.llmProvider.call(request)

                // A blank LLM reply is replaced by a fixed English fallback, so the answer is
                // never empty.
                return DraftSpec.Answer(
                    answer = response.content.ifBlank { "Analysis and recommendations." },
                    metadata = mapOf("complexity" to intent.complexity.name, "needsPlan" to intent.needsPlan)
                )
            }

            else -> {
                // Reached for OPERATION, the only DraftType besides BLUEPRINT and ANSWER used in
                // this file.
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
        // Answer and Chat return their own text here. The Answer and Chat branches of the two when
        // blocks below are only there so those blocks cover every subtype.
        if (draftSpec is DraftSpec.Answer)
            return draftSpec.answer
        if (draftSpec is DraftSpec.Chat)
            return draftSpec.summary

        // A SingleFileChangeDraft is labelled BLUEPRINT, so the template cannot tell it apart from
        // a blueprint draft by label alone.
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
                // Blueprint drafts from parseBlueprintSpec always carry primaryPaths ["."], so the
                // path shown for them is ".".
                path = draftSpec.targetHints.primaryPaths.firstOrNull()
                target = draftSpec.intentSummary
            }

            is DraftSpec.SingleFileChangeDraft -> {
                path = draftSpec.path
                target = draftSpec.intentSummary
            }

            is DraftSpec.OperationDraft -> {
                // For operation drafts the path slot carries the operation type's name, not a
                // filesystem path.
                path = draftSpec.operationType.name
                target = draftSpec.intentSummary
            }

            is DraftSpec.Answer, is DraftSpec.Chat -> {
                path = null
                target = null
            }
        }

        // typeLabel and complexity are passed as enum names; path and target may be null.
        return KoreanResponseTemplates.draftCreated(
            typeLabel = typeLabel.name,
            complexity = intent.complexity.name,
            path = path,
            target = target
        )
    }

    /**
     * Takes the text between the first "{" and the last "}" when the reply does not already start
     * with "{". For example, "Here: {"a":1} ok" becomes {"a":1}. Without braces the whole text is
     * parsed and throws, which callers turn into an Answer. A missing intentSummary becomes "" and
     * a missing jsonBlueprint becomes an empty object. A jsonBlueprint that is not an object
     * throws, and callers catch that too.
     */
    private fun parseBlueprintSpec(content: String): DraftSpec {
        // Best-effort: takes the outermost JSON object found in the response.
        val text = content.trim()
        val jsonText = if (text.startsWith("{")) text else {
            val start = text.indexOf("{")
            val end = text.lastIndexOf("}")
            if (start >= 0 && end > start) text.substring(start, end + 1) else text
        }
        val obj = Json.parseToJsonElement(jsonText).jsonObject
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
        // RESEARCH and ANALYZE both map to "read"; any action not listed maps to the word
        // "action".
        val action = when (intent.action) {
            Action.WRITE -> "write"
            Action.RESEARCH, Action.ANALYZE -> "read"
            Action.EXECUTE -> "run"
            else -> "action"
        }
        // When no path was resolved, the literal "(unspecified)" goes into the prompt so the LLM
        // sees that no target was named.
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
            // This literal JSON is the response shape that parseBlueprintSpec reads back:
            // intentSummary plus a jsonBlueprint with steps. Its step ids and types are what
            // BlueprintRunner later receives.
            appendLine("""{"intentSummary":"...","jsonBlueprint":{"name":"...","version":"draft","steps":[{"id":"step-1","type":"llm_request","op":"review_kotlin_file_draft","prompt":"...","target":{"path":"...","content":"@file:path"}},{"id":"step-2","type":"json_schema","schema":{"type":"object","required":["summary","findings"],"properties":{"summary":{"type":"string"},"findings":{"type":"array","items":{"type":"object","required":["severity","message"],"properties":{"severity":{"type":"string","enum":["high","medium","low"]},"message":{"type":"string"},"line":{"type":"integer"},"suggestion":{"type":"string"}}}}}}}]}}""")
        }
    }

    /**
     * Builds the prompt text only; the complexity appears as the enum's toString.
     */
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
     * The first trimmed line is used as-is when it is non-blank and at most 50 characters.
     * Otherwise the first six whitespace-separated words are joined and cut to 50 characters.
     * Example: a single 80-character line becomes its first six words, or their first 50
     * characters if longer. An empty result falls back to a fixed title.
     */
    private fun extractTitle(message: String): String {
        val firstLine = message.lineSequence().firstOrNull()?.trim()
        if (!firstLine.isNullOrBlank() && firstLine.length <= 50) {
            return firstLine
        }
        val words = message.split(Regex("\\s+")).take(6)
        return words.joinToString(" ").take(50).ifEmpty { "대화형 Draft" }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Sessions
    // ═══════════════════════════════════════════════════════════════════

    /** 진행 중인 대화 세션 (세션 id → 세션) */
    private val sessions = java.util.concurrent.ConcurrentHashMap<String, ConversationSession>()

    /** 새 세션을 만들어 보관한다 */
    fun newSession(): ConversationSession = ConversationSession().also { sessions[it.sessionId] = it }

    /**
     * Returns null for unknown ids; it never creates a session, unlike chat, which does.
     */
    fun getSession(sessionId: String): ConversationSession? = sessions[sessionId]

    /** 세션을 끝내고 보관에서 뺀다 */
    fun endSession(sessionId: String) {
        // After removal, a later chat call with the same id starts a fresh session with empty
        // history.
        sessions.remove(sessionId)
    }

    /**
     * 저장된 대화로 세션을 되살린다. workflowState는 세션 상태의 마지막 입력으로 둔다.
     */
    fun restore(
        sessionId: String,
        projectId: Long?,
        userId: Long?,
        messages: List<ConversationMessage>,
        workflowState: String?
    ): ConversationSession {
        // Always builds a new session object, replacing any live session under the same id, so its
        // toolTurn, tools and pending tasks are dropped.
        val session = ConversationSession(sessionId, userId, projectId)
        session.history.addAll(messages)
        session.state.lastInput = workflowState
        sessions[sessionId] = session
        return session
    }

    /**
     * 세션 요약 — 사용자 요청을 모아 한 줄씩 적은 텍스트를 session.summary에 둔다.
     */
    suspend fun summarize(session: ConversationSession): String? {
        // Reuses the resolver's history extraction as the list of user requests. Each line keeps
        // the first line of a request, cut to 120 characters; with no requests the earlier summary
        // is returned unchanged.
        val requests = resolver.extractFromHistory(session.history)
        if (requests.isEmpty()) return session.summary
        session.summary = requests.joinToString("\n") { "- ${it.lineSequence().first().take(120)}" }
        return session.summary
    }

    /** 세션의 진행 이벤트 수신자에게 이벤트를 보낸다 */
    fun emitEvent(session: ConversationSession, type: BuildEventType, detail: String?) {
        // 채팅 경로는 두 수신자를 같은 SSE 스트림에 붙이므로 하나에만 보낸다 (listener 우선)
        val event = ProgressEvent(type, detail)
        // onProgress is called only when the session has no listener, so one event never reaches
        // both receivers.
        session.state.listener?.onEvent(event) ?: session.state.onProgress?.invoke(event)
    }

    /** 생성 코드의 스택 프레임을 가리는 작업 폴더 표시 (SOLTEMEX_WORKSPACE, 없으면 샌드박스 루트) */
    fun rootMarker(): String =
        System.getenv("SOLTEMEX_WORKSPACE") ?: io.soltemex.sandbox.SandboxManager.resolveDefaultRoot().toString()

    /**
     * 세션이 읽은 지식 문서 결과에서 서비스 Base URL을 찾아 도메인별 ServiceProfile을 만든다.
     */
    fun buildServiceProfiles(session: ConversationSession, toolName: String): Map<String, ServiceProfile> {
        // Matches either "Base URL" or the marker, an optional ':' or '=', then an http or https
        // URL up to whitespace, ')', a quote or a backtick. Trailing '/', '.' and ',' are trimmed,
        // so a URL captured at the end of a sentence loses its final period.
        val marker = Regex("""(?:Base URL|${Regex.escape(BASE_URL_MARKER)})\s*[:=]?\s*(https?://[^\s)"'`]+)""")
        // Only the 20 most recent successful entries whose command mentions the tool name, or
        // whose type equals it, are searched. URLs without a parseable host are dropped, and when
        // two URLs share a host, toMap keeps the later one.
        return session.state.libraryHistory.recent(20)
            .filter { it.success && (it.command.contains(toolName) || it.type == toolName) }
            .flatMap { entry -> marker.findAll(entry.output).map { it.groupValues[1].trimEnd('/', '.', ',') }.toList() }
            .distinct()
            .mapNotNull { url -> runCatching { java.net.URI(url).host }.getOrNull()?.let { host -> host to ServiceProfile(domain = host, baseUrl = url) } }
            .toMap()
    }

    // ═══════════════════════════════════════════════════════════════════
    // Chat
    // ═══════════════════════════════════════════════════════════════════

    /** 대화에 쓸 모델 이름 (null이면 provider 기본 모델) */
    @Volatile var model: String? = null
        /**
         * Written only through setModel; converse and translateReply fall back to the provider's
         * default model when this is null.
         */
        private set

    /** 역할별 모델 구성 */
    @Volatile var modelTiers: io.soltemex.execution.impl.ModelTiers? = null
        /**
         * Written only through setModelTiers.
         */
        private set

    /** 응답을 번역해 보일 언어 (비어 있으면 번역하지 않음) */
    val translationTargets: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** 번역과 chat에 provider가 주어지지 않을 때 쓰는 LLM */
    @Volatile var defaultProvider: LlmProvider? = null

    /**
     * 서버 LLM 으로 planner, LLM intent 분류, defaultProvider 를 다시 구성한다 (시스템 LLM 설정을 저장할 때).
     * provider 가 null 이면 기본 planner(EchoProvider)와 규칙 기반 분류로 돌아간다.
     */
    fun useLlm(provider: LlmProvider?) {
        // Passing null restores the EchoProvider planner and disables the LLM classifier, so
        // resolveIntent goes straight to the rule-based resolver.
        planner = DecompositionPlanner(provider ?: EchoProvider())
        llmIntentResolver = provider?.let { LlmIntentResolver(it) }
        // chat, "/continue" and translateReply all fall back to this provider when none is passed
        // in.
        defaultProvider = provider
    }

    fun setModel(model: String?) { this.model = model }
    fun setModelTiers(tiers: io.soltemex.execution.impl.ModelTiers) { this.modelTiers = tiers }
    fun currentModel(): String? = model

    /** 진행 중인 작업을 멈춘다 — 다음 /continue는 이어가지 않는다 */
    fun stop(sessionId: String) {
        // Clearing toolTurn makes "/continue" find no tool result to send back, and clearing
        // awaitingConfirmation stops later yes/no answers from running the pending task. Unknown
        // ids are ignored.
        sessions[sessionId]?.let { s -> s.state.active = false; s.state.awaitingConfirmation = false; s.toolTurn.clear() }
    }

    /**
     * 대화 한 턴 — LLM(llmProvider, 없으면 defaultProvider)과 대화한다. LLM이 글로 답하면 그 답을 REPLY로,
     * execute_task 도구를 부르면 그 작업 설명으로 Draft를 만든다. LLM이 없으면 메시지로 바로 Draft를 만든다.
     * 그 밖의 도구(listTools)를 부르면 세션의 ToolExecutor로 실행하고 EXECUTE + CONTINUE_EXECUTION으로 답한다.
     *
     * 답변/대화 Draft는 REPLY, 실행이 필요한 Draft는 작업(TaskSlot)으로 등록하고 확인(CONFIRM)을 묻는다.
     * 확인을 기다리는 작업에는 폼 카드의 답(confirm_yes/confirm_no 등)으로 실행하거나 취소한다.
     * "/continue"는 도구 결과를 LLM에 돌려보내 다음 단계로 가고, 돌려보낼 결과가 없으면 현재 작업 상태만 알린다.
     */
    suspend fun chat(
        sessionId: String,
        message: String,
        images: List<io.soltemex.execution.impl.LlmImage> = emptyList(),
        userId: String? = null,
        permissionLevel: String? = null,
        llmProvider: LlmProvider? = null
    ): ConversationResponse {
        // A session is created on first contact. A userId that is not a number is stored as null.
        val session = sessions.getOrPut(sessionId) { ConversationSession(sessionId, userId?.toLongOrNull()) }
        // Fills in the user id later for sessions that were created or restored without one.
        if (session.userId == null) session.userId = userId?.toLongOrNull()
        // Images are replaced on every turn, including "/continue", so they apply only to the
        // current call.
        session.state.images = images
        val state = session.state

        val pending = state.currentEntry
        // "/continue" must be the whole message after trimming; it is never added to history.
        if (message.trim() == "/continue") {
            // 도구 단계가 남긴 결과는 LLM에 돌려보내고 이어간다 (단계 수는 ChatStreamRoutes의 루프가 제한)
            val provider = llmProvider ?: defaultProvider
            // Resumes only when the last toolTurn entry is a tool result, which exists only after
            // answerOrRunTools ran a step. Otherwise the reply is the active task's label, or an
            // empty string.
            if (provider != null && session.toolTurn.lastOrNull()?.role == LlmMessage.Role.TOOL_RESULT) {
                return answerOrRunTools(session, provider, converse(provider, session, images), permissionLevel)
            }
            return ConversationResponse(ActionType.REPLY, pending?.takeIf { state.active }?.label ?: "", sessionId, sessionLanguage = session.language())
        }
        // Confirmation answers are checked only while a task awaits confirmation. Any other
        // message falls through to normal conversation, and the task keeps waiting.
        if (pending != null && state.awaitingConfirmation) {
            // Answers are compared trimmed and lowercased, so "YES" or " y " match the sets below.
            val answer = message.trim().lowercase()
            if (answer in CONFIRM_ANSWERS || answer in CANCEL_ANSWERS) {
                state.awaitingConfirmation = false
                state.active = false
                session.history.add(ConversationMessage(MessageRole.USER, message))
                val confirmed = answer in CONFIRM_ANSWERS
                // Status is set before execution; runConfirmedBlueprint and the NOT_EXECUTED
                // fallback may lower it to SUSPENDED afterwards.
                pending.status = if (confirmed) SlotStatus.COMPLETED else SlotStatus.SUSPENDED
                // Only BlueprintSpecDraft tasks run. Any other draft kind returns null from
                // runConfirmedBlueprint and is reported as not executed.
                val response = if (confirmed) {
                    // 블루프린트가 없는 작업은 실행하지 않았으므로 완료로 알리지 않는다
                    runConfirmedBlueprint(session, pending, llmProvider ?: defaultProvider) ?: ConversationResponse(
                        ActionType.REPLY, "실행할 블루프린트가 없어 실행하지 않았습니다: ${pending.label}", sessionId,
                        draftSpec = pending.draftSpec, error = "NOT_EXECUTED", sessionLanguage = session.language()
                    ).also { pending.status = SlotStatus.SUSPENDED }
                } else {
                    ConversationResponse(ActionType.REPLY, "취소했습니다: ${pending.label}", sessionId, sessionLanguage = session.language())
                }
                // Both the user's answer and the result text go into history, so the next turn's
                // LLM context includes the decision.
                session.history.add(ConversationMessage(MessageRole.GOVERNOR, response.message))
                return response
            }
        }

        // The snapshot is taken before the current message is added, so generateDraft and the
        // rebuilt toolTurn see the current message only once, appended explicitly below.
        val history = session.history.toList()
        session.history.add(ConversationMessage(MessageRole.USER, message))
        // LLM이 있으면 대화로 답하고, 작업이 필요하면 execute_task 도구로 작업 설명을 받아 Draft 경로로 넘긴다
        val converseProvider = llmProvider ?: defaultProvider
        // Without any provider there is no conversation step: the raw message goes straight into
        // the draft path.
        val task = if (converseProvider == null) message else {
            // toolTurn is rebuilt on every new message, discarding leftover tool calls from
            // earlier turns.
            session.toolTurn.clear()
            // Only the last 20 non-blank history messages are sent. Every non-USER role, including
            // governor replies, is mapped to ASSISTANT.
            session.toolTurn += history.takeLast(CONVERSE_HISTORY).filter { it.content.isNotBlank() }.map {
                LlmMessage(if (it.role == MessageRole.USER) LlmMessage.Role.USER else LlmMessage.Role.ASSISTANT, it.content)
            } + LlmMessage(LlmMessage.Role.USER, message)
            val answer = converse(converseProvider, session, images)
            // An execute_task call supplies the task text, and the raw message is used when its
            // argument is missing. With no execute_task call the turn ends in answerOrRunTools,
            // either as a plain reply or as one tool step.
            answer.toolUseBlocks.firstOrNull { it.name == executeTaskTool.name }
                ?.let { it.input["task"]?.jsonPrimitive?.contentOrNull ?: message }
                ?: return answerOrRunTools(session, converseProvider, answer, permissionLevel)
        }
        // An EchoProvider is only possible here when there was no provider at all, in which case
        // drafts echo the prompt back.
        val provider = converseProvider ?: EchoProvider()
        // The session's inlet system prompt and the sandbox working directory are handed to the
        // draft path through DraftContext.
        val draft = generateDraft(task, history, DraftContext(llmProvider = provider, systemPrompt = session.context.metadata["inletSystemPrompt"], workingDir = session.swissKnife.context?.workingDir?.toString()))
        val spec = draft.draftSpec
        // The trace is keyed by the draft's intent when present, otherwise by the suggested title.
        session.startTrace(spec.intent ?: draft.suggestedTitle, spec.targetPath)

        val reply = draft.assistantMessage ?: draft.suggestedTitle
        // Answer and Chat drafts are replied to for every permission level; the VIEWER check only
        // blocks drafts that would become tasks.
        val response = when {
            spec is DraftSpec.Answer || spec is DraftSpec.Chat -> ConversationResponse(ActionType.REPLY, reply, sessionId, draftSpec = spec, sessionLanguage = session.language())
            // 조회 권한(VIEWER) 세션은 실행 작업을 만들지 않는다
            permissionLevel == "VIEWER" -> ConversationResponse(
                ActionType.REPLY, "조회 권한 세션에서는 실행 작업을 만들 수 없습니다: ${spec.intent ?: draft.suggestedTitle}",
                sessionId, draftSpec = spec, sessionLanguage = session.language()
            )
            else -> {
                // 실행이 필요한 Draft는 작업으로 등록하고 사용자 확인을 기다린다
                state.addEntry(TaskSlot(id = java.util.UUID.randomUUID().toString(), label = draft.suggestedTitle, draftSpec = spec))
                // active and awaitingConfirmation together make the next yes/no answer act on this
                // task and let "/continue" report its label.
                state.active = true
                state.awaitingConfirmation = true
                ConversationResponse(
                    ActionType.CONFIRM, reply, sessionId, draftSpec = spec,
                    confirmationSummary = spec.intent, nextAction = ExecutionStatus.NEEDS_CONFIRMATION,
                    sessionLanguage = session.language()
                ).withAutoFormCard()
            }
        }
        // Every outcome of a normal turn is appended to history as a governor message before
        // returning.
        session.history.add(ConversationMessage(MessageRole.GOVERNOR, response.message))
        return response
    }

    /**
     * 확인된 블루프린트 작업을 세션 샌드박스(SwissKnifeContextRegistry의 세션 키)에서 BlueprintRunner로 실행한다.
     * llm_request 단계는 [provider]가 답한다. jsonBlueprint에 없는 blueprintId/metadata는 작업 id로 채운다.
     * 블루프린트 Draft가 아니면 null (실행하지 않음).
     */
    private suspend fun runConfirmedBlueprint(session: ConversationSession, task: TaskSlot, provider: LlmProvider?): ConversationResponse? {
        // Only blueprint drafts run; returning null tells chat to report the task as not executed.
        val spec = task.draftSpec as? DraftSpec.BlueprintSpecDraft ?: return null
        val blueprint = try {
            // In the map sum the jsonBlueprint entries come last and win, so its own blueprintId,
            // metadata or options replace the defaults built from the task id.
            io.soltemex.blueprint.Blueprint.parse(JsonObject(mapOf(
                "blueprintId" to JsonPrimitive(task.id),
                "metadata" to buildJsonObject { put("specKey", task.id); put("compiledAt", java.time.Instant.now().toString()); put("compiledBy", "governor") },
                "options" to buildJsonObject { put("task", spec.intentSummary) }
            ) + spec.jsonBlueprint).toString())
        } catch (e: Exception) {
            // A blueprint that fails to parse suspends the task and returns its error in the
            // response instead of throwing.
            task.status = SlotStatus.SUSPENDED
            return ConversationResponse(ActionType.EXECUTE, "실행할 수 없는 블루프린트입니다: ${task.label}", session.sessionId, draftSpec = spec, error = e.message, sessionLanguage = session.language())
        }
        // llm_request steps are answered by the given provider, which may be null when chat had
        // none.
        val executor = io.soltemex.blueprint.BlueprintStepExecutor(io.soltemex.execution.impl.swissknife.SwissKnifeExecutor.INSTANCE, provider)
        // Using the session id as the context key runs the steps in the same sandbox the session's
        // tools use.
        val result = io.soltemex.blueprint.BlueprintRunner(executor).execute(blueprint, swissKnifeContextKey = session.sessionId)
        if (!result.success) task.status = SlotStatus.SUSPENDED
        // The error text comes only from the last result, and only if that result is a Failure.
        val failure = result.runnerResult.results.lastOrNull() as? io.soltemex.execution.ExecutionResult.Failure
        // On failure the message shows completed results against total steps, for example
        // "(2/5단계)" when two of five steps produced results.
        val message = if (result.success) "실행했습니다: ${task.label} (${result.runnerResult.totalSteps}단계)"
            else "실행에 실패했습니다: ${task.label} (${result.runnerResult.results.size}/${result.runnerResult.totalSteps}단계)"
        return ConversationResponse(
            ActionType.EXECUTE, message, session.sessionId, draftSpec = spec, blueprint = blueprint,
            executionResult = result, error = failure?.error?.message, sessionLanguage = session.language()
        )
    }

    /**
     * 대화 LLM 호출 — 세션의 도구 턴(최근 대화, 이번 메시지, 도구 호출과 결과)을 보내고 execute_task와
     * 에이전트 도구(listTools)를 준다. 응답의 사용량은 세션의 턴 사용량에 더한다.
     * 시스템 프롬프트는 buildSystemPrompt, 세션의 시스템 프롬프트(inletSystemPrompt)는 동적 부분으로 붙인다.
     */
    private suspend fun converse(
        provider: LlmProvider,
        session: ConversationSession,
        images: List<io.soltemex.execution.impl.LlmImage>
    ): LlmResponse {
        // A copy is sent so that later appends to toolTurn cannot change the request while it is
        // in flight.
        val messages = session.toolTurn.toList()
        // prompt mirrors the last USER message, and the whole toolTurn goes in messages. Tools are
        // execute_task plus every agent tool, and the LLM chooses freely among them.
        return provider.call(LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = messages.lastOrNull { it.role == LlmMessage.Role.USER }?.content.orEmpty(),
            model = model ?: provider.defaultModel,
            maxTokens = provider.defaultMaxTokens,
            images = images,
            systemPrompt = buildSystemPrompt(record = null, provider = provider),
            systemPromptDynamic = session.context.metadata["inletSystemPrompt"],
            tools = listOf(executeTaskTool) + listTools(fromAudio = false),
            toolChoice = "auto",
            messages = messages,
            perfTag = "GOVERNOR_CONVERSE"
        )).also { session.usage += it.usage }
    }

    /**
     * LLM 답 처리 — 글이면 최종 REPLY (도구 턴을 끝낸다). 도구 호출이면 한 단계: 각 호출을 세션의
     * ToolExecutor로 실행하고, 호출과 ToolResult를 세션(toolTurn, libraryHistory)에 남기고, 진행 이벤트
     * (TOOL_RUNNING/TOOL_DONE)를 보낸 뒤 EXECUTE + CONTINUE_EXECUTION으로 답한다. 취소된 턴은 여기서 멈춘다.
     * 조회 권한(VIEWER) 세션은 읽기 도구(ToolClassifier LOW)만 실행한다.
     */
    private suspend fun answerOrRunTools(session: ConversationSession, provider: LlmProvider, answer: LlmResponse, permissionLevel: String?): ConversationResponse {
        // A cancelled coroutine stops here before any tool runs or history changes.
        currentCoroutineContext().ensureActive()
        // A text answer ends the tool turn: clearing toolTurn means a later "/continue" finds no
        // tool result and does not call the LLM again.
        if (!answer.hasToolUse()) {
            session.toolTurn.clear()
            return ConversationResponse(ActionType.REPLY, answer.content, session.sessionId, sessionLanguage = session.language())
                .also { session.history.add(ConversationMessage(MessageRole.GOVERNOR, it.message)) }
        }
        // 세션당 하나 — 샌드박스, 서버의 지식/워크플로우/플랫폼 저장소, 플랫폼 DB, 플러그인, 이 턴의 LLM
        val store = ServiceRegistry.platformStore
        // The ToolExecutor is built on the first tool step and cached in session.tools. Later
        // steps reuse it with the provider and environment values captured at that time.
        val tools = session.tools ?: ToolExecutor(
            session.swissKnife.context, ServiceRegistry.knowledgeService, ServiceRegistry.runnerFor(provider), ServiceRegistry.workflowStore,
            jdbcUrl = System.getenv("SOLTEMEX_PLATFORM_DB_URL"),
            dbUser = System.getenv("SOLTEMEX_DB_USER"), dbPassword = System.getenv("SOLTEMEX_DB_PASSWORD"), pluginRegistry = ServiceRegistry.pluginRegistry,
            knowledgeStore = store?.let { KnowledgeSelector(it) }, knowledgeId = session.projectId, platformStore = store, llmProvider = provider
        ).also { session.tools = it }
        // The assistant message carrying the tool calls is appended before any result, so each
        // TOOL_RESULT follows the call it answers.
        session.toolTurn += LlmMessage(LlmMessage.Role.ASSISTANT, answer.content, toolUseBlocks = answer.toolUseBlocks)
        val lines = answer.toolUseBlocks.map { block ->
            currentCoroutineContext().ensureActive()
            emitEvent(session, BuildEventType.TOOL_RUNNING, "${block.name} ${block.input}")
            // VIEWER sessions may only run tools the classifier rates LOW. Others get an error
            // result, which is still recorded and sent back to the LLM.
            val result = if (permissionLevel == "VIEWER" && ToolClassifier.classify(block.name, block.input) != ToolClassifier.RiskLevel.LOW) {
                ToolExecutor.ToolResult("조회 권한 세션에서는 실행할 수 없는 도구입니다: ${block.name}", isError = true)
            } else tools.executeTool(block.name, block.input)
            // Every result, failed or not, is written to libraryHistory; buildServiceProfiles
            // later reads the successful ones.
            session.state.libraryHistory.addCommand("${block.name} ${block.input}", block.name, result.output, success = !result.isError)
            // 실행 중에 멈춘 턴은 결과를 도구 턴에 남기지 않는다 — 다음 /continue가 이어가지 않도록
            currentCoroutineContext().ensureActive()
            // The result is linked to its call through block.id, which providers need in order to
            // pair tool results with tool calls.
            session.toolTurn += LlmMessage(
                LlmMessage.Role.TOOL_RESULT, result.output, toolCallId = block.id,
                toolResultId = block.id, toolResultContent = result.output, toolResultIsError = result.isError
            )
            // Event detail and the returned line both cut the output to 200 characters. The full
            // output goes only into toolTurn and libraryHistory.
            emitEvent(session, BuildEventType.TOOL_DONE, "${block.name}: ${result.output.take(200)}")
            "${if (result.isError) "✗" else "✓"} ${block.name}: ${result.output.take(200)}"
        }
        // CONTINUE_EXECUTION tells the caller to send "/continue", which feeds these results back
        // to the LLM.
        return ConversationResponse(
            ActionType.EXECUTE, lines.joinToString("\n"), session.sessionId,
            nextAction = ExecutionStatus.CONTINUE_EXECUTION, sessionLanguage = session.language()
        )
    }

    /** 대화 모드의 작업 실행 도구 — task 인자는 사용자 원문 메시지 */
    private val executeTaskTool = io.soltemex.execution.impl.ToolDefinition(
        name = "execute_task",
        description = "사용자 확인 후 실행할 작업(Draft)을 만듭니다. 여러 단계의 작업이나 블루프린트가 필요한 요청에 씁니다.",
        parameters = buildJsonObject {
            // The parameter schema is a JSON Schema object whose single task property is described
            // by ExecuteTaskArgumentSchema.
            put("type", "object")
            putJsonObject("properties") { putJsonObject("task", ExecuteTaskArgumentSchema) }
            // task is required, though chat still falls back to the raw message if the argument is
            // absent.
            putJsonArray("required") { add("task") }
        }
    )

    /**
     * 응답 문구를 translationTargets의 첫 언어로 번역한다. 대상이 없거나 실패하면 원문.
     */
    fun translateReply(text: String): String {
        // Only one language is used. With several targets, which is first depends on the
        // concurrent key set's iteration order.
        val target = translationTargets.firstOrNull() ?: return text
        val provider = defaultProvider ?: return text
        if (text.isBlank()) return text
        return try {
            // runBlocking blocks the calling thread until the provider answers.
            kotlinx.coroutines.runBlocking {
                // maxTokens is twice the text length, clamped to 64..2048: 10 characters give 64,
                // 500 give 1000, 5000 give 2048. A blank translation keeps the original.
                provider.call(LlmRequest(
                    action = LlmAction.COMPLETE,
                    prompt = "[$target]\n$text",
                    model = model ?: provider.defaultModel,
                    maxTokens = (text.length * 2).coerceIn(64, 2048)
                )).content.trim().ifBlank { text }
            }
        } catch (e: Exception) {
            // Any failure, including provider errors, returns the original text so callers always
            // get something to show.
            logger.warn("[governor] translateReply failed: ${e.message}")
            text
        }
    }

    /** 저장된 워크플로우 목록 */
    fun listWorkflows(): List<io.soltemex.hlw.store.WorkflowRecord> =
        io.soltemex.server.registry.ServiceRegistry.workflowStore?.listByProject(null, 500) ?: emptyList()

    /** 이름(또는 id)으로 워크플로우 찾기 */
    fun findWorkflow(name: String): io.soltemex.hlw.store.WorkflowRecord? {
        // Lookup by name comes first; the same string is then tried as an id.
        val store = io.soltemex.server.registry.ServiceRegistry.workflowStore ?: return null
        return store.findByName(name) ?: store.findById(name)
    }

    // ═══════════════════════════════════════════════════════════════════
    // Agent actions
    // ═══════════════════════════════════════════════════════════════════

    /** 셸 명령 결과 */
    data class ShellResult(val exitCode: Int, val output: String)

    /**
     * 셸 명령 실행 — 세션 샌드박스 작업 폴더에서 stdout/stderr를 합쳐 받는다 (5분 제한).
     */
    fun executeShellCommand(command: String, record: ExecutionRecord): ShellResult {
        /**
         * With no matching session or no existing working directory, the process starts in the
         * JVM's current directory.
         */
        val session = sessions[record.sessionId()]
        val workDir = session?.swissKnife?.context?.workingDir?.toString()?.let { File(it) }?.takeIf { it.isDirectory }
        /**
         * The command runs through the platform shell with "-c", and stderr is merged into stdout.
         */
        val process = ProcessBuilder(io.soltemex.util.PlatformEnv.shellExecutable, "-c", command)
            .apply { if (workDir != null) directory(workDir) }
            .redirectErrorStream(true)
            .start()
        val output = StringBuilder()
        /**
         * Output is drained on a separate thread so a chatty process cannot block on a full pipe
         * while waitFor is waiting.
         */
        val reader = Thread { output.append(process.inputStream.bufferedReader().readText()) }.apply { start() }
        /**
         * After five minutes the process is killed, and the reader gets up to five more seconds to
         * finish.
         */
        val finished = process.waitFor(5, java.util.concurrent.TimeUnit.MINUTES)
        if (!finished) process.destroyForcibly()
        reader.join(5_000)
        /**
         * A timed-out command reports exit code -1. Output is cut to 60,000 characters.
         */
        val result = ShellResult(if (finished) process.exitValue() else -1, output.toString().take(60_000))
        /**
         * Only the command and exit code are recorded, not the output.
         */
        record.outputs += "[$command] exit=${result.exitCode}"
        return result
    }

    /**
     * 메신저 동작 하나 실행 — 진행/결과를 StepEvent로 알리고 결과 한 줄을 돌려준다.
     */
    suspend fun processSingleAction(
        action: AgentAction,
        record: ExecutionRecord?,
        totalActions: Int,
        index: Int,
        originalText: String,
        onStep: (StepEvent) -> Unit
    ): String {
        // Example: session id "abcdef1234" and index 2 give "action-abcdef12-2"; with no record
        // the id part is "none".
        val stepId = "action-${record?.sessionId()?.take(8) ?: "none"}-$index"
        // An empty target is shown as "me" in the step title.
        val title = "${action::class.simpleName} → ${action.target.ifEmpty { "me" }}"
        onStep(StepEvent(stepId, AgentMode.AGENT_LOOP, title, RunStatus.RUNNING, stepIndex = index, totalSteps = totalActions))
        val started = System.currentTimeMillis()
        val sessionId = record?.sessionId() ?: ""
        // Each messenger action goes to its send helper. The KakaoTalk variant ignores its target
        // and always sends with an empty one.
        val result = when (action) {
            is AgentAction.Slack -> sendSlack(this, action.target, action.message, sessionId)
            is AgentAction.Discord -> sendDiscord(this, action.target, action.message, sessionId)
            is AgentAction.KakaoWork -> sendKakaoWork(this, action.target, action.message, sessionId)
            is AgentAction.KakaoTalk -> sendKakaoTalk(this, action.message, sessionId)
            is AgentAction.Line -> sendLine(this, action.target, action.message, sessionId)
        }
        // With no record the result is only returned and reported, never stored.
        record?.outputs?.add(result)
        // Success is judged solely by the result line starting with "✓"; any other text is
        // reported as FAIL.
        onStep(StepEvent(
            stepId, AgentMode.AGENT_LOOP, title,
            if (result.startsWith("✓")) RunStatus.SUCCESS else RunStatus.FAIL,
            stepIndex = index, totalSteps = totalActions,
            durationMs = System.currentTimeMillis() - started, summary = result,
            detail = StepDetail(actionType = action::class.simpleName, input = originalText.take(200), output = result)
        ))
        return result
    }

    /** 세션의 프로젝트 폴더 (soltemex.md가 있는 샌드박스 프로젝트), 없으면 null */
    fun findProjectPath(sessionId: String): String? {
        // The last user message is passed along as a hint; an empty string is used when there is
        // none.
        val session = sessions[sessionId] ?: return null
        val lastUser = session.history.lastOrNull { it.role == MessageRole.USER }?.content ?: ""
        return FormCards.findProjectPath(session, lastUser, session.userId?.toString())
    }

    /** 에이전트가 쓸 도구 정의 — 음성 요청은 기본 도구만 */
    fun listTools(fromAudio: Boolean): List<io.soltemex.execution.impl.ToolDefinition> =
        if (fromAudio) io.soltemex.governor.tools.ToolDefinitions.getCoreTools() else io.soltemex.governor.tools.ToolDefinitions.getAllTools()

    /**
     * 명령 에이전트 시스템 프롬프트 — 작업 도메인에 맞는 프롬프트 섹션 SET을 조합한다.
     * 섹션 저장소를 읽을 수 없으면 빈 문자열.
     */
    fun buildSystemPrompt(record: ExecutionRecord?, provider: LlmProvider): String =
        try {
            // Without a record or a task domain, the "*" domain is used when composing sections.
            PromptSectionStore.composePrompt("COMMAND", record?.task()?.domain ?: "*")
        } catch (e: Exception) {
            // The model name is logged only to identify the caller; the prompt falls back to an
            // empty string.
            logger.warn("[governor] system prompt sections unavailable (${provider.defaultModel}): ${e.message}")
            ""
        }

    // ═══════════════════════════════════════════════════════════════════
    // HLW node listing
    // ═══════════════════════════════════════════════════════════════════

    /** 노드 한 줄: "{indent}{번호}. [TYPE] id — 설명" */
    fun formatSingleNode(node: io.soltemex.hlw.model.HlwNode, index: Int, indent: String): String =
        "$indent${index + 1}. [${node.type}] ${node.id}" + (if (node.description.isNotBlank()) " — ${node.description}" else "")

    /** 노드 목록 (Repeat 본문은 들여써서 이어 적는다) */
    fun formatNodeList(nodes: List<io.soltemex.hlw.model.HlwNode>, indent: String = "", startIndex: Int = 0): String {
        // A mutable counter starting at startIndex is handed to IndexedNodeFormatter along with
        // this governor and the indent, so numbering can continue across the joined nodes.
        val index = kotlin.jvm.internal.Ref.IntRef().apply { element = startIndex }
        return nodes.joinToString("\n", transform = IndexedNodeFormatter(index, this, indent))
    }

    /** Repeat 본문까지 센 노드 수 */
    fun countNodes(nodes: List<io.soltemex.hlw.model.HlwNode>): Int =
        nodes.sumOf { 1 + if (it is io.soltemex.hlw.model.HlwNode.Repeat) countNodes(it.body) else 0 }

    /**
     * Answer sets, limits and the shared HTTP client live here; the messenger helpers take the
     * governor as a parameter but pass only target, text and session id on.
     */
    companion object {
        /** 확인 카드의 답 (버튼 id 또는 직접 입력) */
        private val CONFIRM_ANSWERS = setOf("confirm_yes", "yes", "y", "예", "네", "진행")
        /**
         * A cancel answer suspends the pending task rather than deleting it.
         */
        private val CANCEL_ANSWERS = setOf("confirm_no", "no", "n", "아니오", "아니요", "취소")

        /** 지식 문서에서 서비스 Base URL을 적는 표시 */
        private const val BASE_URL_MARKER = "@baseUrl"

        /** 대화 LLM에 보내는 최근 대화 메시지 수 */
        private const val CONVERSE_HISTORY = 20

        /** 외부 API 호출용 공용 HTTP 클라이언트 */
        val httpClient: java.net.http.HttpClient = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
            .build()

        /**
         * Returns the same constant whatever governor is passed.
         */
        fun baseUrlMarker(governor: ConversationalGovernor): String = BASE_URL_MARKER

        /** 비밀 값 가리기 — CredentialCipher.mask와 같은 규칙 (앞 2자만 남긴다) */
        fun maskSecret(secret: String): String =
            io.soltemex.platform.credential.CredentialCipher.mask(mapOf("secret" to secret)).getValue("secret")

        /** 진행 표시 문구: "단계 · n번째 · 경과 초 · 모델 · 요청 앞부분" */
        fun buildProgressText(
            governor: ConversationalGovernor,
            phase: String,
            step: Int,
            elapsedMs: Long,
            prompt: String,
            model: String,
            session: ConversationSession
        ): String = "$phase · step ${step + 1} · ${elapsedMs / 1000}s · $model · ${prompt.lineSequence().firstOrNull().orEmpty().take(40)}"

        // ── 메신저 전송 (ChatNotifier) — 결과 또는 오류를 한 줄로 돌려준다 ──

        suspend fun sendSlack(governor: ConversationalGovernor, target: String, message: String, sessionId: String): String =
            ChatNotifier.send("slack", target, message, sessionId)

        /**
         * Returns ChatNotifier's one-line result; processSingleAction treats a leading "✓" as
         * success.
         */
        suspend fun sendDiscord(governor: ConversationalGovernor, target: String, message: String, sessionId: String): String =
            ChatNotifier.send("discord", target, message, sessionId)

        /**
         * Same contract as the other send helpers, for the kakaowork channel.
         */
        suspend fun sendKakaoWork(governor: ConversationalGovernor, target: String, message: String, sessionId: String): String =
            ChatNotifier.send("kakaowork", target, message, sessionId)

        /**
         * Same contract as the other send helpers, for the line channel.
         */
        suspend fun sendLine(governor: ConversationalGovernor, target: String, message: String, sessionId: String): String =
            ChatNotifier.send("line", target, message, sessionId)

        /** 카카오톡은 "나에게 보내기"라 대상이 없다 */
        suspend fun sendKakaoTalk(governor: ConversationalGovernor, message: String, sessionId: String): String =
            ChatNotifier.send("kakaotalk", "", message, sessionId)

        /**
         * Unlike the send helpers, this is not suspending and passes no session id.
         */
        fun postSlack(governor: ConversationalGovernor, text: String, target: String): String =
            ChatNotifier.send("slack", target, text, null)

        /**
         * Same as postSlack for the kakaowork channel, with no session id.
         */
        fun postKakaoWork(governor: ConversationalGovernor, text: String, target: String): String =
            ChatNotifier.send("kakaowork", target, text, null)
    }

    /** 목록 확인을 예약한 폴더/파일 (경로 → 정보) */
    private val listCommands: MutableMap<String, FolderInfo> = java.util.concurrent.ConcurrentHashMap()

    /**
     * 경로가 폴더를 가리키는지 — "/"로 끝나거나, 실제 폴더이거나, 마지막 조각에 확장자가 없으면 폴더로 본다.
     */
    private fun isFolderReference(path: String): Boolean {
        // Examples: "src/" and "." are folders outright, and an existing directory is a folder
        // whatever its name.
        if (path.endsWith("/") || path == "." || path == "..") return true
        // Relative paths are checked against the JVM's current directory.
        if (File(path).isDirectory) return true
        // Otherwise only the last segment decides: "a/b.kt" is a file, "src/main" is a folder, and
        // "v1.2/docs" is a folder because "docs" has no dot.
        return !path.substringAfterLast('/').contains('.')
    }

    /**
     * 계획 기반 블루프린트 요청문 — planner가 나눈 단계를 번호 목록으로 붙인다.
     */
    private suspend fun buildBlueprintDraftFromPlan(
        userMessage: String,
        intent: ResolvedIntent,
        context: DraftContext
    ): String {
        // The planner runs on every plan-based blueprint draft; each step is printed using its
        // toString.
        val steps = planner.plan(userMessage, intent)
        return buildString {
            // The plan is appended to the intent prompt, so the response-format instructions come
            // before the step list.
            append(buildBlueprintDraftFromIntent(userMessage, intent, context))
            appendLine()
            appendLine("계획 (${steps.size}단계, 복잡도 ${intent.complexity}):")
            steps.forEachIndexed { i, step -> appendLine("${i + 1}. $step") }
            // Each plan step must map to at least one jsonBlueprint step.
            appendLine("각 단계를 jsonBlueprint의 steps 하나 이상으로 옮겨라.")
        }
    }

    /**
     * 에이전트가 메신저로 보내는 동작 — 대상(채널/방/사용자)과 보낼 메시지
     */
    sealed class AgentAction {
        /**
         * For the KakaoTalk variant the target is only used in the step title, since its send
         * helper ignores it.
         */
        abstract val target: String
        abstract val message: String

        data class Slack(override val target: String, override val message: String) : AgentAction()
        data class Discord(override val target: String, override val message: String) : AgentAction()
        data class KakaoWork(override val target: String, override val message: String) : AgentAction()
        data class KakaoTalk(override val target: String, override val message: String) : AgentAction()
        data class Line(override val target: String, override val message: String) : AgentAction()
    }

    /**
     * 워크플로우 목록 필터 (classifyWorkflowIntent 응답)
     *
     * @property keyword 이름/설명에 들어갈 말
     * @property status 실행 상태
     */
    data class FilterSpec(
        val keyword: String? = null,
        val status: String? = null
    )

    // Renders OpenAI tool calls as text action markers (READ:, WRITE:, RUN:, ...).
    internal fun convertOpenAiToolCallsToMarkers(toolCalls: List<ToolUseBlock>): String =
        toolCalls.joinToString("\n") { block ->
            try {
                // Each known tool name maps to one marker line, and a missing argument becomes an
                // empty string. A non-primitive argument makes jsonPrimitive throw, and the catch
                // below turns that into an OBSERVATION parse-error line.
                when (block.name) {
                    "read_file" -> "READ: " + (block.input["path"]?.jsonPrimitive?.content ?: "")
                    "write_file" -> {
                        val path = block.input["path"]?.jsonPrimitive?.content ?: ""
                        // The content block sits between "CONTENT:" and "END_CONTENT" lines, so
                        // multi-line file content survives in the marker text.
                        val content = block.input["content"]?.jsonPrimitive?.content ?: ""
                        "WRITE: " + path + "\nCONTENT:\n" + content + "\nEND_CONTENT"
                    }
                    "run_shell" -> "RUN: " + (block.input["cmd"]?.jsonPrimitive?.content ?: "")
                    "done" -> "DONE: " + (block.input["summary"]?.jsonPrimitive?.content ?: "")
                    "fail" -> "FAIL: " + (block.input["reason"]?.jsonPrimitive?.content ?: "")
                    "plugin_call" -> {
                        val pluginId = block.input["plugin_id"]?.jsonPrimitive?.content ?: ""
                        val action = block.input["action"]?.jsonPrimitive?.content ?: ""
                        // params is passed as its full JSON text, or "{}" when absent.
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
    /**
     * Used as the fallback planner backend and in chat when no provider exists; it never calls a
     * model.
     */
    override suspend fun call(request: LlmRequest): LlmResponse {
        val lastUser = request.messages?.lastOrNull { it.role == LlmMessage.Role.USER }?.content
        // Returns the last USER message, otherwise the prompt, otherwise "OK" when the prompt is
        // blank, so the content is never empty.
        val content = lastUser ?: request.prompt.ifBlank { "OK" }
        return LlmResponse(
            content = content
        )
    }

    override val defaultModel: String = "echo"
    override val defaultMaxTokens: Int = 4096
    /**
     * There is nothing to cancel, so cancellation always reports false.
     */
    override suspend fun cancel(executionId: String): Boolean = false
}
