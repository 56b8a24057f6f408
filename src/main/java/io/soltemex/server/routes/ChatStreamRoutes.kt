/*
 * Serves one chat turn per session over Server-Sent Events. A request that arrives while a turn is
 * active is queued or turned away. Otherwise it becomes the running turn: it waits for a
 * per-session lock, wires the session executor's callbacks into a SessionEventStream, calls the
 * governor one or more times, and streams each response. A drain coroutine copies the stream's
 * frames to the HTTP response and, when a log directory setting exists, to a per-turn .sse file. A
 * heartbeat shares the drain's lock. Long-running answers go to the background task service. The
 * remaining functions map governor responses to DTOs and build follow-up suggestions from recent
 * history.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondTextWriter
import io.soltemex.audit.AuditAction
import io.soltemex.audit.AuditRecord
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmImage
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmUsage
import io.soltemex.execution.impl.ModelTiers
import io.soltemex.governor.ActionType
import io.soltemex.governor.BuildEventType
import io.soltemex.governor.ConversationMessage
import io.soltemex.governor.ConversationResponse
import io.soltemex.governor.ExecutionStatus
import io.soltemex.governor.FormCard
import io.soltemex.governor.FormField
import io.soltemex.governor.MessageRole
import io.soltemex.governor.NextAction
import io.soltemex.governor.PendingMessage
import io.soltemex.governor.ProgressEvent
import io.soltemex.hlw.model.HlwStatus
import io.soltemex.server.background.BackgroundTask
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.session.ChatRequest
import io.soltemex.server.dto.session.ChatResponse
import io.soltemex.server.dto.session.ConnectionPromptDto
import io.soltemex.server.dto.session.ExecutionSummaryDto
import io.soltemex.server.dto.session.FormActionDto
import io.soltemex.server.dto.session.FormCardDto
import io.soltemex.server.dto.session.FormFieldDto
import io.soltemex.server.dto.session.FormOptionDto
import io.soltemex.server.dto.session.HlwExecutionSummaryDto
import io.soltemex.server.dto.session.HlwNodeSummaryDto
import io.soltemex.server.dto.session.StepSummaryDto
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.service.ModelCatalog
import io.soltemex.server.session.SessionEventStream

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * As a singleton, its maps are shared by every request this process handles, and each map is keyed
 * by session id.
 */
object ChatStreamRoutes {
// SSE chat streaming + follow-up suggestions

private val activeJobs = ConcurrentHashMap<String, Job>()
/**
 * Serializes governor work for a session across requests; handleChat bounds the wait for it with
 * TASK_TIMEOUT_MS.
 */
private val sessionMutexes = ConcurrentHashMap<String, Mutex>()  // per-session lock
/**
 * Filled by handleChat while a turn is active. It is drained by the inline continue loop directly,
 * and by the background task through eventStream.pendingQueue, which refers to the same queue
 * object.
 */
private val pendingMessages = ConcurrentHashMap<String, ConcurrentLinkedQueue<PendingMessage>>()  // Injection queue
/**
 * Ignores unknown keys when decoding. In this object it only encodes the ChatResponse frames for
 * the busy and queued replies.
 */
val json = Json { ignoreUnknownKeys = true }

/**
 * With three messages already waiting, a fourth gets the busy reply instead of being queued.
 */
private const val MAX_PENDING_MESSAGES = 3
/**
 * Limits how long a new turn waits for the session lock held by an earlier turn. On timeout the
 * turn replies with an ASK response and never calls the governor.
 */
private const val TASK_TIMEOUT_MS = 540_000L  // 9 minutes

/**
 * Kotlin's getOrPut on a ConcurrentMap keeps only the first value stored, so concurrent callers
 * for one session get the same Mutex.
 */
private fun mutexFor(sessionId: String): Mutex =
    sessionMutexes.getOrPut(sessionId) { Mutex() }

/**
 * Returns false when no job is registered for the session. Otherwise it asks the governor to stop,
 * then cancels the streaming job. The cancellation reaches the turn as a CancellationException,
 * and the handler in handleChat answers it with a STOPPED event and a CANCEL response. A job that
 * has already completed but is still in the map also yields true.
 */
fun cancelSession(sessionId: String): Boolean {
    val job = activeJobs[sessionId] ?: return false
    ServiceRegistry.governor.stop(sessionId)
    job.cancel()
    return true
}

/**
 * SSE streaming via text/event-stream.
 */
suspend fun handleChat(
    call: ApplicationCall,
    sessionId: String,
    user: UserPrincipal,
    request: ChatRequest,
    images: List<LlmImage>,
    maxAutoContinue: Int
) {
    // If a task is already running, enqueue the new message for mid-task injection
    val existing = activeJobs[sessionId]
    // The check uses isActive, so a leftover entry for a finished job falls through and starts a
    // new turn.
    if (existing != null && existing.isActive) {
        val queue = pendingMessages.getOrPut(sessionId) { ConcurrentLinkedQueue() }
        if (queue.size >= MAX_PENDING_MESSAGES) {
            // Sends a complete SSE exchange, one response event followed by a done event, so this
            // request ends at once while the running turn keeps its own stream.
            call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                // Any locale starting with "ko" selects the Korean text. A null or other locale
                // gets English; every localized message in this file follows the same rule.
                val busyMsg = if (request.locale?.startsWith("ko") == true) "⏳ 이전 수정 요청을 처리 중입니다. 잠시 후 다시 시도해주세요."
                    else "⏳ A previous request is being processed. Please try again shortly."
                val busyResponse = ChatResponse(action = "ACKNOWLEDGE", message = busyMsg, sessionId = sessionId, queued = true)
                // Each frame is an event line, a data line holding the serialized ChatResponse,
                // and a blank line, which is the SSE frame boundary.
                write("event: response\ndata: ${json.encodeToString(ChatResponse.serializer(), busyResponse)}\n\n")
                write("event: done\ndata: {}\n\n")
                flush()
            }
            // Returns without adding to the queue, so the rejected message is never seen by the
            // running turn.
            return
        }
        // A queued message is applied by the running turn's continue loop (or its background
        // task), which keeps going while messages wait; the queue is dropped when the turn ends.
        queue.add(PendingMessage(message = request.message))

        // Acknowledges the queued message on this short-lived stream. In the inline continue loop,
        // the running turn's own stream later carries an INTERVENTION notice before the message is
        // sent to the governor.
        call.respondTextWriter(contentType = ContentType.Text.EventStream) {
            val queuedMsg = if (request.locale?.startsWith("ko") == true) "📨 메시지를 접수했습니다. 현재 작업의 다음 단계에서 반영합니다."
                else "📨 Message received. It will be applied in the next step of the current task."
            val queuedResponse = ChatResponse(action = "ACKNOWLEDGE", message = queuedMsg, sessionId = sessionId, queued = true)
            write("event: response\ndata: ${json.encodeToString(ChatResponse.serializer(), queuedResponse)}\n\n")
            write("event: done\ndata: {}\n\n")
            flush()
        }
        return
    }

    // 1. Cancel any existing job
    activeJobs[sessionId]?.cancel()

    // 2. Register current coroutine job
    val scopeJob = coroutineContext[Job]!!
    // The job is stored before any response is written. A request arriving after this point sees
    // an active job and is queued rather than starting a parallel turn.
    activeJobs[sessionId] = scopeJob
    ServiceRegistry.sessionManager.touchSession(sessionId)
    // Used for the durationMs of the audit records written at the end of the turn.
    val startTime = System.currentTimeMillis()

    // Everything below runs inside the response writer. The block returns only after the drain job
    // has finished, and that return ends the HTTP response.
    call.respondTextWriter(contentType = ContentType.Text.EventStream) {
        // Flush headers immediately
        write(": connected\n\n")
        flush()

        // Collects progress events, notices and responses for this turn only. It is the executor's
        // listener and value provider until the inner finally clears them, and the drain reads it
        // until close is called.
        val eventStream = SessionEventStream()
        // CoroutineScope creates its own Job here, so the drain and heartbeat are not children of
        // the request job. The heartbeat stops through its scopeJob check and the cancel in the
        // finally block; the drain stops when the stream closes.
        val scope = CoroutineScope(Dispatchers.IO)

        // Session-level lock shared by the SSE writer and the heartbeat
        val tdbMutex = Mutex()

        // Optional SSE call log — mirror all SSE to a per-turn file
        val logWriter: BufferedWriter? = try {
            val platformStore = ServiceRegistry.platformStore
            // Logging is off when the platform store is null or the tdb.log.dir setting is missing
            // or blank.
            val logDirPath = platformStore?.getSystemSettingValue("tdb.log.dir")?.takeIf { it.isNotBlank() }
            if (logDirPath != null) {
                // Each session gets its own subdirectory, and each turn gets one file in it.
                val logDir = java.io.File(logDirPath, sessionId)
                logDir.mkdirs()
                // The new file's number is the count of files named T, digits and .sse. With
                // T0.sse and T1.sse present, this turn writes T2.sse.
                val turnCount = logDir.listFiles { f -> f.name.matches(Regex("T\\d+\\.sse")) }?.size ?: 0
                // The false argument opens the file for overwrite rather than append.
                val writer = BufferedWriter(FileWriter(java.io.File(logDir, "T${turnCount}.sse"), false))
                writer
            } else {
                null
            }
        } catch (e: Exception) {
            // A failure while setting up the log only turns logging off; the turn itself
            // continues.
            println("[TDB-LOG] init failed: ${e.message}")
            null
        }

        // SSE drain: forwards stream frames to the client and the call log
        val writerJob = scope.launch {
            // The drain and the heartbeat write to one writer from different coroutines, and the
            // shared lock keeps a heartbeat from landing inside a frame. A failed write, for example
            // when the client has gone, cancels the whole turn so the governor does not keep
            // working for a closed stream.
            WriterJob(eventStream, tdbMutex, scopeJob, logWriter, this@respondTextWriter).runSuspend(this)
        }

        // Keeps the connection alive while the turn runs
        val heartbeatJob = scope.launch {
            // Loops while the request job is active. The loop can still be sleeping in delay after
            // the turn ends, which is why heartbeatJob.cancel is called in the finally block.
            while (scopeJob.isActive) {
                // Fifteen seconds between comment lines; SSE clients ignore lines that begin with
                // a colon.
                delay(15_000L)
                tdbMutex.withLock {
                    write(": heartbeat\n\n")
                    flush()
                }
            }
        }

        // The catches below tell a stop from any other failure. A stop streams a STOPPED event and
        // a CANCEL response; any other throwable streams its class name and message. Both paths
        // end in the cleanup of the finally block.
        try {
            // Clear stale session flags before each turn
            ServiceRegistry.sessionManager.markEnded(sessionId)

            // Strip file prefix from user message for storage
            val cleanMessage = if (request.message.startsWith("\ud83d\udcce")) {
                // A message that starts with the prefix keeps only the text after its first blank
                // line. For example, a prefix line, a blank line and "Summarize this" gives
                // "Summarize this". If nothing follows, the full message is used. Only the title
                // uses this cleaned text; the governor and history still receive request.message.
                request.message.substringAfter("\n\n").trim().ifEmpty { request.message }
            } else request.message
            // Runs before the wait for the session lock, so it also happens for a turn that later
            // times out.
            ServiceRegistry.sessionManager.setTitleFromMessage(sessionId, cleanMessage)

            val session = ServiceRegistry.sessionManager.findSession(sessionId)
            // The request's locale, when given, is stored in the session state before any governor
            // call.
            if (session != null && request.locale != null) session.state.locale = request.locale
            val historySize = session?.history?.size ?: 0
            val sessionLock = mutexFor(sessionId)
            // withTimeoutOrNull yields null when the wait exceeds TASK_TIMEOUT_MS. The check below
            // treats only an exact true as acquired.
            val acquired = withTimeoutOrNull(TASK_TIMEOUT_MS) {
                MutexAcquirer(sessionLock).runSuspend()
            }

            if (acquired == true) {
                try {
                    try {
                        // A stop that came in while waiting for the lock ends the turn here,
                        // before any executor wiring or governor call.
                        scopeJob.ensureActive()
                        val governor = ServiceRegistry.governor
                        // Python mode is switched on only when workflowExecutionMode is exactly
                        // "python". Any other value, including null, switches it off.
                        session?.executor()?.setPythonMode(request.workflowExecutionMode == "python")
                        // Every executor callback points into this turn's event stream, and the
                        // inner finally sets each one back to null. This keeps executor events
                        // from a later turn out of this closed stream.
                        session?.executor()?.setEventListener(eventStream)
                        session?.executor()?.setOnProgress { event -> eventStream.onEvent(event) }
                        session?.executor()?.setOnStatus { status -> eventStream.emitNotice(status) }
                        session?.executor()?.setOnLog(PairForwarder(eventStream)::forward)
                        // getOrPut makes sure a queue exists even if nothing was queued yet. The
                        // stream keeps this same object, so the background task can poll messages
                        // queued while this turn was still active.
                        eventStream.pendingQueue = pendingMessages.getOrPut(sessionId) { ConcurrentLinkedQueue() }
                        session?.executor()?.setValueProvider(eventStream)

                        val sessionInfo = ServiceRegistry.sessionManager.getSession(sessionId)
                        // The role comes from the stored session role, then the user's first role,
                        // then "MEMBER".
                        val role = sessionInfo?.role ?: user.roles.firstOrNull() ?: "MEMBER"
                        val platformStore = ServiceRegistry.platformStore
                        // When the platform store or the key configuration is missing, the
                        // provider comes from request.model alone, and the governor's model tiers
                        // and model are left as they were.
                        val llmProvider: LlmProvider? = platformStore?.let { store ->
                            LlmKeyResolver.resolveConfig(sessionInfo?.projectId, user.userId.toLongOrNull(), store)?.let { config ->
                                val policy = sessionInfo?.projectId?.let { store.findProjectPolicy(it) }
                                val requestedModel = request.model?.takeIf { it.isNotBlank() }
                                // A requested model counts only if its id is listed in
                                // ModelCatalog. Otherwise the choice falls to the project policy's
                                // governor model, then the config's governor model, then its risk
                                // model.
                                val inCatalog = requestedModel != null && ModelCatalog.models.any { it.id == requestedModel }
                                val baseModel = (if (inCatalog) requestedModel else null)
                                    ?: policy?.governorModel
                                    ?: config.governorModel
                                    ?: config.riskModel
                                // CODEX runs on its economy tier unless a mini model is already chosen
                                val effectiveModel = if (config.provider?.uppercase(Locale.ROOT) == "CODEX" &&
                                    baseModel != null && !baseModel.contains("mini", ignoreCase = true)
                                ) {
                                    val easy = ModelTiers.vmaSet("CODEX", "ECONOMY").easy
                                    println("[VMA-ECONOMY-SYNC] CODEX: '$baseModel' \u2192 '$easy'")
                                    easy
                                } else baseModel
                                // An unlisted requested model is only logged; the turn goes on
                                // with effectiveModel.
                                if (requestedModel != null && !inCatalog) {
                                    println("[CHAT-SSE][MODEL-REDIRECT] request.model='$requestedModel' \uc790\uccb4 catalog \ubd80\uc7ac \u2192 effectiveModel='$effectiveModel' \uc790\ub3d9 \uc801\uc6a9")
                                }
                                // The provider is created even when effectiveModel is null.
                                val provider = LlmKeyResolver.createProvider(config, effectiveModel, user.userId.toLongOrNull())
                                // Tiers and the model are set only when effectiveModel is
                                // non-blank. A null or blank model leaves the governor's and
                                // executor's earlier settings in place.
                                effectiveModel?.takeIf { it.isNotBlank() }?.let { primary ->
                                    val fast = if (request.model?.isNotBlank() == true) primary
                                        else config.riskModel?.takeIf { it.isNotBlank() } ?: primary
                                    // The second and third model arguments are both the fast
                                    // model, and all three provider arguments are the one provider
                                    // created above.
                                    val tiers = ModelTiers(primary, fast, fast, provider, provider, provider)
                                    // The governor and the executor get identical tiers and the
                                    // same primary model.
                                    governor.setModelTiers(tiers)
                                    session?.executor()?.setModelTiers(tiers)
                                    governor.setModel(primary)
                                    session?.executor()?.setModel(primary)
                                    println("[CHAT-SSE][MODEL-RESOLVE] PRIMARY=$primary FAST=$fast governor.model=$primary (governorCfg=${config.governorModel} generatorCfg=${config.riskModel})")
                                }
                                provider
                            }
                        } ?: request.model?.takeIf { it.isNotBlank() }?.let { LlmKeyResolver.providerForModel(it) }

                        // Per-turn call log: meta header and turn description file
                        logWriter?.let { writer ->
                            try {
                                // Reports whatever model the governor holds now: the primary set
                                // above, or an earlier value when no tiers were set.
                                val modelName = governor.currentModel() ?: "unknown"
                                // The build number is read from build-number.txt, first as a
                                // relative path and then under user.dir. A missing file or read
                                // error gives "?".
                                val build = try {
                                    var buildFile = File("build-number.txt")
                                    if (!buildFile.exists()) {
                                        buildFile = File(System.getProperty("user.dir"), "build-number.txt")
                                    }
                                    if (buildFile.exists()) buildFile.readText().trim() else "?"
                                } catch (e: Exception) {
                                    "?"
                                }
                                writer.write("# meta: model=$modelName build=$build session=$sessionId\n")
                                // Flushed at once, so the meta line reaches the file even if the
                                // turn fails later.
                                writer.flush()
                                val logDirPath = ServiceRegistry.platformStore?.getSystemSettingValue("tdb.log.dir")?.takeIf { it.isNotBlank() }
                                if (logDirPath != null) {
                                    val logDir = File(logDirPath, sessionId)
                                    // The .pda number counts .pda files on its own, separately
                                    // from the .sse count. With T0.pda and T1.pda present, this
                                    // turn writes T2.pda.
                                    val turn = logDir.listFiles { f -> f.name.matches(Regex("T\\d+\\.pda")) }?.size ?: 0
                                    // Seconds precision with the zone offset appended.
                                    val timestamp = OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))
                                    val pdaFile = File(logDir, "T${turn}.pda")
                                    // Writes the prompt with empty sections for data context,
                                    // expected action and success criteria. The scenario is always
                                    // manual, capability is left empty, and run repeats the
                                    // session id.
                                    pdaFile.writeText(buildString {
                                        appendLine("scenario: manual")
                                        appendLine("turn: $turn")
                                        appendLine("capability: ")
                                        appendLine("timestamp: $timestamp")
                                        appendLine("build: $build")
                                        appendLine("model: $modelName")
                                        appendLine("session: $sessionId")
                                        appendLine("run: $sessionId")
                                        appendLine()
                                        appendLine("--- PROMPT ---")
                                        appendLine(request.message)
                                        appendLine()
                                        appendLine("--- DATA CONTEXT ---")
                                        appendLine()
                                        appendLine("--- EXPECTED ACTION ---")
                                        appendLine()
                                        appendLine("--- SUCCESS CRITERIA ---")
                                    })
                                }
                            } catch (e: Exception) {
                            }
                        }

                        // 3. Execute chat (the governor adds each LLM call's usage to the session's turn usage)
                        session?.usage = LlmUsage.ZERO
                        // Usage was reset to zero just before this call, so the token and cost
                        // figures read for the audit records cover only this turn's governor
                        // calls.
                        var response = governor.chat(sessionId, request.message, images, user.userId, role, llmProvider)

                        // A LONG_RUNNING answer hands further work to the background task service
                        // and ends the inline turn. Every other answer goes through the inline
                        // continue loop.
                        if (response.nextAction == NextAction.LONG_RUNNING) {
                            // A session with a task already running gets a final reply that work
                            // is in progress, and nothing new is submitted.
                            val alreadyRunning = ServiceRegistry.backgroundTasks.hasRunningTask(sessionId)
                            if (alreadyRunning) {
                                println("[LONG_RUNNING] Duplicate blocked for session ${sessionId.take(8)} \u2014 already running")
                                eventStream.emitResponse(
                                    "REPLY",
                                    if (request.locale?.startsWith("ko") == true) "\ud604\uc7ac \ucf54\ub4dc \uc0dd\uc131\uc774 \uc9c4\ud589 \uc911\uc785\ub2c8\ub2e4. \uc644\ub8cc\ub418\uba74 \uc54c\ub824\ub4dc\ub9ac\uaca0\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub824\uc8fc\uc138\uc694."
                                        else "Code generation is in progress. You will be notified when it completes. Please wait.",
                                    sessionId,
                                    true
                                )
                            }
                            if (!alreadyRunning) {
                                // The task type is the draft spec's taskType name, or "TASK" when
                                // there is no draft.
                                val taskType = session?.draftSpec()?.taskType?.name ?: "TASK"
                                val task = BackgroundTask(
                                    sessionId = sessionId,
                                    userId = user.userId,
                                    type = taskType,
                                    locale = request.locale
                                )
                                // Sent as final, with nextAction LONG_RUNNING and the new task id.
                                // No history is saved and no audit record is written on this path.
                                eventStream.emitResponse(
                                    response.action.name,
                                    response.message,
                                    response.sessionId,
                                    true,
                                    nextAction = "LONG_RUNNING",
                                    taskId = task.taskId
                                )
                                val userId = user.userId
                                // The lambda sends the original message to the governor again
                                // without the images, then keeps going. Its value is the message
                                // of the last governor result.
                                ServiceRegistry.backgroundTasks.submit(task) {
                                    var result = governor.chat(sessionId, request.message, emptyList(), userId, role, llmProvider)
                                    var steps = 0
                                    // With maxAutoContinue = 3, the background task makes at most
                                    // 1 + 3 chat calls, plus one for each message queued during the
                                    // turn, which takes the place of a "/continue".
                                    val queued = eventStream.pendingQueue
                                    // && binds tighter than ||, so the loop runs while a continue
                                    // is requested and steps is under the limit, or whenever the
                                    // queue holds a message. request.autoContinue is not checked
                                    // on this path.
                                    while (result.nextAction == NextAction.CONTINUE_EXECUTION && steps < maxAutoContinue ||
                                        queued?.isEmpty() == false
                                    ) {
                                        // Each extra call adds one to steps, whether it sends a
                                        // queued message or "/continue".
                                        steps++
                                        result = governor.chat(sessionId, queued?.poll()?.message ?: "/continue", emptyList(), userId, role, llmProvider)
                                    }
                                    result.message
                                }
                                println("[LONG_RUNNING] Task ${task.taskId.take(8)} submitted for session ${sessionId.take(8)} (type=$taskType)")
                            }
                        } else {
                            // Counts every call after the first, including those that apply a
                            // queued message.
                            var continueCount = 0
                            // Intermediate responses go out with the final flag false, and only
                            // the response after the loop is final. For example, maxAutoContinue =
                            // 2 gives up to 3 governor calls, 2 intermediate emits and 1 final
                            // emit. With autoContinue off or a limit of 0, only the first response
                            // is sent, unless a message was queued: the loop also runs while one
                            // waits, so each queued message is applied before the turn ends.
                            while (request.autoContinue &&
                                response.nextAction == NextAction.CONTINUE_EXECUTION &&
                                continueCount < maxAutoContinue ||
                                pendingMessages[sessionId]?.isEmpty() == false
                            ) {
                                // Checked at the top of each pass, so a stop between governor
                                // calls ends the turn before the next call.
                                scopeJob.ensureActive()
                                eventStream.emitResponse(
                                    response.action.name,
                                    response.message,
                                    response.sessionId,
                                    false,
                                    response.askingFor,
                                    response.confirmationSummary,
                                    response.blueprint?.blueprintId,
                                    response.executionResult?.success,
                                    null,
                                    response.error,
                                    response.nextAction?.name,
                                    toExecutionSummary(response),
                                    response.formCard?.let { toFormCardDto(it) },
                                    toHlwExecutionSummary(response),
                                    connectionPrompt = response.connectionPrompt?.let { ConnectionPromptDto(it.message, it.services, it.category) }
                                )
                                continueCount++
                                // Apply a message queued while the task was running
                                val injected = pendingMessages[sessionId]?.poll()
                                response = if (injected != null) {
                                    // The INTERVENTION notice goes out as non-final, before the
                                    // governor call that applies the message.
                                    eventStream.emitResponse(
                                        "INTERVENTION",
                                        if (request.locale?.startsWith("ko") == true) "\ud83d\udce8 \uba54\uc2dc\uc9c0 \uc811\uc218. \uc218\uc815 \uc694\uccad\uc744 \ubc18\uc601\ud569\ub2c8\ub2e4."
                                            else "\ud83d\udce8 Message received. Applying your revision.",
                                        sessionId,
                                        false
                                    )
                                    // The queued text goes to the governor as the user's message,
                                    // without images.
                                    governor.chat(sessionId, injected.message, emptyList(), user.userId, role, llmProvider)
                                } else {
                                    governor.chat(sessionId, "/continue", emptyList(), user.userId, role, llmProvider)
                                }
                            }
                            // A stop during the last step ends the turn here: its reply is neither streamed nor saved.
                            scopeJob.ensureActive()
                            // The final frame carries the same fields as the intermediate ones,
                            // but with the final flag set to true.
                            eventStream.emitResponse(
                                response.action.name,
                                response.message,
                                response.sessionId,
                                true,
                                response.askingFor,
                                response.confirmationSummary,
                                response.blueprint?.blueprintId,
                                response.executionResult?.success,
                                null,
                                response.error,
                                response.nextAction?.name,
                                toExecutionSummary(response),
                                response.formCard?.let { toFormCardDto(it) },
                                toHlwExecutionSummary(response),
                                connectionPrompt = response.connectionPrompt?.let { ConnectionPromptDto(it.message, it.services, it.category) }
                            )
                            if (response.action == ActionType.EXECUTE) {
                                // Only EXECUTE responses are recorded in the audit log. The stored
                                // message is cut to 200 characters.
                                ServiceRegistry.auditLog?.record(AuditRecord(AuditAction.DIRECT_HLW_API, sessionId, user.userId, action = "EXECUTE", status = "COMPLETED", inputPreview = request.message.take(200), durationMs = System.currentTimeMillis() - startTime,
                                    inputTokens = session?.usage?.promptTokens?.toLong(), outputTokens = session?.usage?.completionTokens?.toLong(), costUsd = session?.usage?.costUsd))
                            }
                            // REPLY records keep up to 500 characters of input, and add the user's
                            // first role and the session's project id. Any failure while recording
                            // is ignored. Actions other than EXECUTE and REPLY are not audited.
                            if (response.action == ActionType.REPLY) {
                                try {
                                    val record = ServiceRegistry.sessionManager.getSession(sessionId)
                                    ServiceRegistry.auditLog?.record(
                                        AuditRecord(
                                            executionPath = AuditAction.DIRECT_HLW_API,
                                            sessionId = sessionId,
                                            userId = user.userId,
                                            userRole = user.roles.firstOrNull(),
                                            inputPreview = request.message?.take(500),
                                            action = "REPLY",
                                            status = "COMPLETED",
                                            durationMs = System.currentTimeMillis() - startTime,
                                            inputTokens = session?.usage?.promptTokens?.toLong(),
                                            outputTokens = session?.usage?.completionTokens?.toLong(),
                                            costUsd = session?.usage?.costUsd,
                                            projectId = record?.projectId
                                        )
                                    )
                                } catch (e: Exception) {
                                }
                            }
                            // Only the request message and the final response text are saved.
                            // Intermediate responses and queued messages from the continue loop
                            // are not added to history here. A null session skips saving.
                            if (session != null) {
                                val turnMessages = listOf(
                                    ConversationMessage(MessageRole.USER, request.message),
                                    ConversationMessage(MessageRole.GOVERNOR, response.message)
                                )
                                println("[CHAT-SAVE] session=${sessionId.take(8)} direct save (USER+GOVERNOR) \u2014 compress \uc601\ud5a5 \uc5c6\ub294 path")
                                ServiceRegistry.sessionManager.saveHistory(sessionId, turnMessages)
                            }
                        }
                    } finally {
                        // Runs whether the governor returned, threw or was cancelled.
                        session?.executor()?.setEventListener(null)
                        session?.executor()?.setOnProgress(null)
                        session?.executor()?.setOnStatus(null)
                        session?.executor()?.setOnLog(null)
                        session?.executor()?.setValueProvider(null)
                    }
                } finally {
                    // Unlock if held (e.g. exception during normal execution)
                    if (sessionLock.isLocked) sessionLock.unlock()
                }
            } else {
                // Reached when the wait for the session lock timed out. The reply is final, uses
                // action ASK, and no governor call is made.
                println("[CHAT-SSE] sessionMutex 9\ubd84 timeout \u2014 session ${sessionId.take(8)} (\uc774\uc804 \uc791\uc5c5 \ubbf8\uc644\ub8cc, \uc0c8 \uba54\uc2dc\uc9c0 \uac70\ubd80)")
                eventStream.emitResponse(
                    "ASK",
                    if (request.locale?.startsWith("ko") == true) "\uc774\uc804 \uc791\uc5c5\uc774 9\ubd84 \uc774\uc0c1 \uc9c4\ud589 \uc911\uc785\ub2c8\ub2e4. \ubc31\uadf8\ub77c\uc6b4\ub4dc\uc5d0\uc11c \uacc4\uc18d \ucc98\ub9ac\ub418\uace0 \uc788\uc744 \uc218 \uc788\uc2b5\ub2c8\ub2e4.\n\n\uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uac70\ub098, \uc9c4\ud589 \uc0c1\ud669 \ud655\uc778\uc744 \uc704\ud574 *\uc138\uc158 \uc0c8\ub85c\uace0\uce68* \ub610\ub294 *\uc0c8 \uc138\uc158* \uc73c\ub85c \uc774\uc5b4\uac00\uc138\uc694.\n\n(\ud604\uc7ac \uc791\uc5c5\uc774 \uc644\ub8cc\ub418\uba74 \uacb0\uacfc\ub97c \ubcf4\ub0b4\ub4dc\ub9bd\ub2c8\ub2e4.)"
                        else "A previous task has been running for over 9 minutes. It may still be processing in the background.\n\nPlease try again shortly, or *refresh the session* / *start a new session* to continue.\n\n(Results will be delivered when the current task completes.)",
                    sessionId,
                    true
                )
            }
        } catch (e: CancellationException) {
            // Failures while sending the stop frames are ignored, so cleanup still runs.
            try {
                // The STOPPED progress event is sent first, then the final CANCEL response.
                eventStream.onEvent(
                    ProgressEvent(
                        BuildEventType.STOPPED,
                        if (request.locale?.startsWith("ko") == true) "\uc0ac\uc6a9\uc790\uc5d0 \uc758\ud574 \uc911\ub2e8\ub428" else "Stopped by user"
                    )
                )
                eventStream.emitResponse(
                    "CANCEL",
                    if (request.locale?.startsWith("ko") == true) "\u23f9 \uc791\uc5c5\uc774 \uc911\ub2e8\ub418\uc5c8\uc2b5\ub2c8\ub2e4." else "\u23f9 Task has been stopped.",
                    sessionId,
                    true
                )
            } catch (e: Exception) {
            }
        } catch (t: Throwable) {
            // Any other throwable, Errors included, is printed and sent to the client as a message
            // with its class name and text, or "Unknown error" when there is no text.
            println("[CHAT-SSE] Unhandled ${t.javaClass.simpleName}: ${t.message}")
            t.printStackTrace()
            eventStream.emitMessage("${t.javaClass.simpleName}: ${t.message ?: "Unknown error"}")
        } finally {
            // 4. Cleanup
            activeJobs.remove(sessionId, scopeJob)
            // The two-argument remove drops the job entry only if it still maps to this turn's
            // job, so a newer turn that replaced it stays registered. The queue entry is removed
            // unconditionally, so messages still waiting are discarded.
            pendingMessages.remove(sessionId)
            // Closing the stream ends the event channel, which lets the drain loop exit and close
            // the call log.
            eventStream.emitOptions()
            // close follows emitOptions, so the options frame is still read and written by the
            // drain.
            eventStream.close()
            // Cancelling here also interrupts a heartbeat that is sleeping in delay.
            heartbeatJob.cancel()

            // 5. Async follow-up suggestions (separate scope — fire and forget)
            GlobalScope.launch {
                // Started in GlobalScope, so the suggestion request is not tied to this request's
                // job and is not awaited before the response ends.
                SuggestionsFetcher(sessionId).runSuspend(this)
            }
        }
        // Waits for the drain to write the frames still in the stream before the response writer
        // block returns; a cancelled turn waits too, so its done event is not lost.
        withContext(NonCancellable) { writerJob.join() }
    }
}

/**
 * Gives the same list as generateSuggestions: at most three lines, or empty when a dependency is
 * missing or the call fails.
 */
suspend fun suggestFollowUps(sessionId: String): List<String> = generateSuggestions(sessionId)

private suspend fun generateSuggestions(sessionId: String): List<String> {
    // Returns empty without calling the LLM when no provider is registered, the session manager is
    // null, or the session is unknown.
    val driver = ServiceRegistry.llmProvider ?: return emptyList()
    val store = ServiceRegistry.sessionManager ?: return emptyList()
    val convo = store.findSession(sessionId) ?: return emptyList()

    // Only the last four history entries are used. An empty history returns before any LLM call.
    val messages = convo.history.takeLast(4)
    if (messages.isEmpty()) return emptyList()

    // The prompt is a fixed instruction followed by each message's role and content, one message
    // per line.
    val prompt = "위 대화를 보고, 사용자가 다음에 할 확률이 높은 질문/요청 3개를 생성하라.\n" +
        "각 줄에 하나씩, 번호 없이, 따옴표 없이 작성하라. 한국어로.\n\n" +
        messages.takeLast(4).joinToString("\n") { "${it.role}: ${it.content}" }

    return try {
        // Uses the micro default model with a 150-token cap, so longer answers are cut by the
        // provider.
        val response = driver.call(
            LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = ServiceRegistry.defaultModels.micro,
                maxTokens = 150,
                systemPrompt = "Generate 3 follow-up prompts. One per line. No numbering. No quotes. Korean."
            )
        )
        // For example, the reply lines "• Show the sales trend", "* skip" and "ok" give ["Show the
        // sales trend"]: the starred line is dropped, the bullet is stripped, and "ok" is shorter
        // than five characters. Lines over 100 characters are also dropped.
        response.content
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("-") && !it.startsWith("*") }
            .map { it.removePrefix("- ").removePrefix("• ").trim() }
            .filter { it.length in 5..100 }
            .take(3)
    } catch (e: Exception) {
        // Any failure is logged, and an empty list is returned.
        println("[SUGGESTIONS] Failed: ${e.message}")
        emptyList()
    }
}

/**
 * Returns null unless the response is an EXECUTE with both a blueprint and an execution result.
 * Steps are matched to results by position, so a step with no result at its index shows success
 * false and a duration of 0.
 */
fun toExecutionSummary(response: ConversationResponse): ExecutionSummaryDto? {
    if (response.action != ActionType.EXECUTE) return null
    val blueprint = response.blueprint ?: return null
    val result = response.executionResult ?: return null
    val stepResults = result.runnerResult.results

    val steps = blueprint.steps.mapIndexed { index, step ->
        val stepResult = stepResults.getOrNull(index)
        // Output is found by step id in the execution context, not by position.
        val output = result.context.getStepOutput(step.id)
        StepSummaryDto(
            stepId = step.id,
            type = step.type.name,
            params = step.params
                .filter { (_, v) -> v.length <= 200 },
            success = stepResult is ExecutionResult.Success,
            durationMs = stepResult?.meta?.durationMs ?: 0L,
            stdout = output?.stdout,
            stderr = output?.stderr,
            exitCode = output?.exitCode,
            error = (stepResult as? ExecutionResult.Failure)?.error?.message,
            artifacts = output?.artifacts?.mapValues { it.value.toString() } ?: emptyMap()
        )
    }

    // The total sums the results list, so a step with no result adds nothing, and results beyond
    // the blueprint's steps still count.
    val totalDuration = stepResults.sumOf { it.meta.durationMs }

    return ExecutionSummaryDto(
        specId = blueprint.blueprintId,
        steps = steps,
        totalDurationMs = totalDuration
    )
}

/**
 * Copies the card, mapping the action style and layout enums to their names and each field through
 * toFormFieldDto.
 */
fun toFormCardDto(card: FormCard): FormCardDto = FormCardDto(
    id = card.id,
    title = card.title,
    description = card.description,
    fields = card.fields.map { field -> toFormFieldDto(field) },
    actions = card.actions.map { FormActionDto(it.id, it.label, it.style.name) },
    layout = card.layout.name
)

/**
 * Each listed subtype sets the shared name, label, required and hint, plus its own fields under a
 * lowercase type string. Select and Radio map their options the same way, but only Select carries
 * multiple.
 */
private fun toFormFieldDto(field: FormField): FormFieldDto = when (field) {
    is FormField.Text -> FormFieldDto(type = "text", name = field.name, label = field.label, required = field.required, hint = field.hint, multiline = field.multiline, maxLength = field.maxLength, pattern = field.pattern, patternMessage = field.patternMessage)
    is FormField.Number -> FormFieldDto(type = "number", name = field.name, label = field.label, required = field.required, hint = field.hint, min = field.min, max = field.max, step = field.step)
    is FormField.Select -> FormFieldDto(type = "select", name = field.name, label = field.label, required = field.required, hint = field.hint, options = field.options.map { FormOptionDto(it.value, it.label, it.description) }, multiple = field.multiple)
    is FormField.Radio -> FormFieldDto(type = "radio", name = field.name, label = field.label, required = field.required, hint = field.hint, options = field.options.map { FormOptionDto(it.value, it.label, it.description) })
    is FormField.Checkbox -> FormFieldDto(type = "checkbox", name = field.name, label = field.label, required = field.required, hint = field.hint, defaultChecked = field.defaultChecked)
    is FormField.Hidden -> FormFieldDto(type = "hidden", name = field.name, label = field.label, required = field.required, hint = field.hint, value = field.value)
}

/**
 * Returns null when the response carries no HLW execution.
 */
fun toHlwExecutionSummary(response: ConversationResponse): HlwExecutionSummaryDto? {
    val result = response.hlwExecution ?: return null
    // Each node's output is its summary, or its error message when there is no summary. Its
    // details are the raw output text cut to 2000 characters.
    val nodeResults = result.nodeRecords.map { node ->
        HlwNodeSummaryDto(
            nodeId = node.nodeId,
            nodeType = node.nodeType.name.lowercase(),
            status = when (node.status) {
                // SUCCESS maps to "ok", FAILED to "fail", and every other status to "skip".
                HlwStatus.SUCCESS -> "ok"
                HlwStatus.FAILED -> "fail"
                else -> "skip"
            },
            durationMs = node.durationMs,
            output = node.summary ?: node.errorMessage,
            details = node.output?.toString()?.take(2000)
        )
    }
    // Context variables are cut to 500 characters each, and an empty map becomes null.
    return HlwExecutionSummaryDto(
        result.executionId,
        result.scenarioName,
        result.status.name,
        nodeResults,
        result.totalDurationMs,
        result.context.variables
            .mapValues { it.value.toString().take(500) }
            .ifEmpty { null }
    )
}
}
