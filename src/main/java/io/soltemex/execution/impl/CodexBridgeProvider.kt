/*
 * Runs an LlmProvider on top of a local codex app-server child process, exchanging
 * newline-delimited JSON-RPC over its stdin and stdout. Each call goes through executeTurn, which
 * holds a mutex while it makes sure the process is up (starting, handshaking or recycling it
 * through ensureRunning), opens a thread, registers handlers for this turn's notifications, sends
 * turn/start and waits for turn/completed. A daemon reader thread parses every stdout line. It
 * either completes the pending request whose id matches or passes the message to the handlers
 * registered for its method, so pendingRequests and notificationHandlers are the state shared
 * between that thread and the coroutine side. shutdown tears this down and fails any request still
 * waiting, and fromConfig keeps one cached instance per binary, model and directory.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import io.soltemex.platform.crypto.MetaStore
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// ============================================================================
// CODEX BRIDGE PROVIDER — OpenAI Codex CLI via JSON-RPC
// ============================================================================

/**
 * Codex Bridge Provider
 *
 * Communicates with `codex app-server` via JSON-RPC over stdio.
 *
 * Protocol: JSON-RPC 2.0
 * Transport: stdin/stdout, newline-delimited JSON
 *
 * Flow:
 *   initialize → thread/start → turn/start → [streaming notifications] → turn/completed
 */
// ============================================================================

class CodexBridgeProvider(
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val codexBinaryPath: String = "codex",
    private val workingDirectory: File = File(System.getProperty("user.home"))
) : LlmProvider {

    companion object {
        const val DEFAULT_MODEL = "gpt-5.4"
        const val DEFAULT_MAX_TOKENS = 16384
        /**
         * Used for a turn when the request sets no timeoutMs. It bounds only the wait for
         * turn/completed, while each JSON-RPC request has its own 60-second default in
         * sendRequest.
         */
        const val DEFAULT_TIMEOUT_MS = 120_000L

        /** Recycle thresholds for the app-server process */
        const val MAX_PROCESS_LIFETIME_MS = 60 * 60_000L // 60 minutes
        /**
         * ensureRunning checks both limits at the start of a turn and restarts the process once
         * either is met. turnCount grows only for turns that return a response, so turns that
         * throw do not count toward the 200.
         */
        const val MAX_TURNS_BEFORE_RESTART = 200

        /**
         * Holds the last provider built by fromConfig together with its key. It is written only
         * inside synchronized(this) in fromConfig.
         */
        @Volatile
        private var cached: Pair<String, CodexBridgeProvider>? = null

        /**
         * Probes the binary by running it with --version. The result is true only if it exits with
         * code 0 within five seconds, and any failure to start, such as a missing file, yields
         * false.
         */
        fun isAvailable(binaryPath: String = "codex"): Boolean = try {
            val process = ProcessBuilder(binaryPath, "--version")
                .redirectErrorStream(true)
                .start()
            // waitFor returns false on timeout. A process still running is destroyed, and
            // exitValue is read only after it has exited.
            if (process.waitFor(5, TimeUnit.SECONDS)) {
                process.exitValue() == 0
            } else {
                process.destroyForcibly()
                false
            }
        } catch (_: Exception) {
            false
        }

        /**
         * Returns null when no config is stored, the config is inactive, or the binary probe
         * fails. The probe runs on every call, before the cache is consulted.
         */
        fun fromConfig(metaStore: MetaStore): CodexBridgeProvider? {
            val config = metaStore.loadCodexConfig() ?: return null
            if (!config.active) return null

            if (!isAvailable(config.binaryPath)) {
                println("[CODEX] Codex CLI not found at '${config.binaryPath}'")
                return null
            }

            // For example "codex|gpt-5.4|<working directory>".
            val key = "${config.binaryPath}|${config.defaultModel}|${config.workingDirectory}"

            // Cache key is binary path, model and working directory.
            synchronized(this) {
                // Return cached instance if config hasn't changed
                cached?.let { (cachedKey, cachedProvider) ->
                    if (cachedKey == key) return cachedProvider
                    // Config changed — shutdown old process
                    cachedProvider.shutdown()
                }

                // A new instance starts no process yet. The app-server is spawned lazily by the
                // first turn, through ensureRunning.
                val newProvider = CodexBridgeProvider(
                    defaultModel = config.defaultModel,
                    codexBinaryPath = config.binaryPath,
                    workingDirectory = File(config.workingDirectory)
                )
                cached = Pair(key, newProvider)
                return newProvider
            }
        }
    }

    /**
     * Reported as false. Turns are still serialized by turnMutex, so only one runs at a time per
     * instance.
     */
    override val isRpmLimited: Boolean = false
    override val supportsStreaming: Boolean = true

    // --- Process State ---

    private var process: Process? = null
    /**
     * Wraps the child's stdin. It is set in ensureRunning, cleared by shutdown, and used as the
     * lock object for every write, so request and notification lines are written whole, one after
     * another.
     */
    private var writer: BufferedWriter? = null
    /**
     * Set to true only after the initialize handshake finishes. ensureRunning reuses a process
     * only when it is alive and this flag is set.
     */
    private var initialized = false
    /**
     * This and turnCount are reset each time a process starts, and both are compared against the
     * recycle limits in ensureRunning.
     */
    private var processStartTime: Long = 0L
    private var turnCount = 0
    /**
     * Source of JSON-RPC request ids. It starts at 0 and is not reset when the process restarts,
     * so ids keep increasing across restarts.
     */
    private val nextId = AtomicInteger(0)

    /** Pending JSON-RPC requests awaiting responses */
    private val pendingRequests = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()

    /** Registered notification handlers */
    private val notificationHandlers = ConcurrentHashMap<String, MutableList<(JsonObject) -> Unit>>()

    /** Mutex ensuring only one turn at a time */
    private val turnMutex = Mutex()

    private val jsonParser = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
    }

    /**
     * Each instance registers its own JVM shutdown hook so its child process is stopped when the
     * JVM exits. The hook stays registered even after fromConfig replaces this instance and shuts
     * it down.
     */
    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            shutdown()
        })
    }

    // ========================================================================
    // LlmProvider Interface
    // ========================================================================

    override suspend fun call(request: LlmRequest): LlmResponse =
        executeTurn(request, null)

    /**
     * Same path as call, except that each non-empty delta is also passed to onToken. That call
     * happens on the reader thread, not in the caller's coroutine.
     */
    override suspend fun callStreaming(
        request: LlmRequest,
        onToken: (String) -> Unit
    ): LlmResponse = executeTurn(request, onToken)

    override suspend fun cancel(executionId: String): Boolean = true

    // ========================================================================
    // Turn Execution
    // ========================================================================

    private suspend fun executeTurn(request: LlmRequest, onToken: ((String) -> Unit)?): LlmResponse {
        // turnMutex is held for the whole turn, including process start or recycling, so each
        // method has at most one of this turn's handlers registered at a time.
        return turnMutex.withLock {
            ensureRunning()

            // Create a new thread per turn (Codex returns {thread: {id: "..."}})
            val threadId = createThread()

            // The request's model is reduced to a known Codex model name, which is used for
            // turn/start and for pricing. The returned usage still reports request.model.
            val model = mapToCodexModel(request.model)
            val startTime = System.currentTimeMillis()
            // Tag that separates streaming calls from non-streaming calls in the usage record and
            // the perf log.
            val source = if (onToken != null) "codex-stream" else "codex"

            // Build prompt: inject system prompt if present
            val prompt = buildString {
                // Each present system part is followed by a blank line, in the order static,
                // dynamic, cacheable, then the user prompt. For example, systemPrompt A and prompt
                // B give A, a blank line, then B.
                request.systemPrompt?.let { append(it); append("\n\n") }
                request.systemPromptDynamic?.let { append(it); append("\n\n") }
                request.systemPromptCacheable?.let { append(it); append("\n\n") }
                append(request.prompt)
            }

            // Collect response text from streaming deltas
            val textAccumulator = StringBuilder()
            // Completed by the reader thread when turn/completed for this thread arrives; the
            // coroutine waits on it below.
            val turnCompleted = CompletableDeferred<JsonObject>()
            // Holds the last-usage block. Only the first update that carries one completes it, and
            // CompletableDeferred ignores later completions.
            val tokenUsageReceived = CompletableDeferred<JsonObject>()
            // Set once turn/completed has fired
            var turnCompletedFired = false

            // Delta handler — accumulates text and notifies caller
            val deltaHandler: (JsonObject) -> Unit = onDelta@{ message ->
                if (!isForThread(message, threadId)) return@onDelta
                // A missing or non-string delta counts as empty and is dropped. The accumulator is
                // appended on the reader thread and is read only after turnCompleted has been
                // awaited.
                val params = message["params"] as? JsonObject
                val delta = (params?.get("delta") as? JsonPrimitive)?.contentOrNull ?: ""
                if (delta.isNotEmpty()) {
                    textAccumulator.append(delta)
                    onToken?.invoke(delta)
                }
            }

            // Completion handler — turn/completed
            val completedHandler: (JsonObject) -> Unit = onCompleted@{ message ->
                if (!isForThread(message, threadId)) return@onCompleted
                turnCompletedFired = true
                turnCompleted.complete(message)
                if (tokenUsageReceived.isCompleted) { /* both done */ }
            }

            // Token usage handler — thread/tokenUsage/updated ({params: {tokenUsage: {last: {...}}}})
            val usageHandler: (JsonObject) -> Unit = onUsage@{ message ->
                if (!isForThread(message, threadId)) return@onUsage
                // Updates without tokenUsage.last are ignored, and the deferred stays open until
                // an update carrying it arrives.
                val tokenUsage = (message["params"] as? JsonObject)?.get("tokenUsage") as? JsonObject
                val lastUsage = tokenUsage?.get("last") as? JsonObject
                if (lastUsage != null) {
                    tokenUsageReceived.complete(lastUsage)
                }
            }

            // Register all handlers
            registerHandler("item/agentMessage/delta", deltaHandler)
            // Handlers are registered before turn/start is sent. The reader dispatches only to
            // handlers present when a message arrives, so an early delta or completion would
            // otherwise be lost.
            registerHandler("turn/completed", completedHandler)
            registerHandler("thread/tokenUsage/updated", usageHandler)

            // The finally below removes this turn's handlers on every exit path, including
            // timeouts and failed turns, so a later turn never receives them.
            try {
                // Start turn
                sendRequest("turn/start", buildJsonObject {
                    put("threadId", threadId)
                    put("input", buildJsonArray {
                        add(buildJsonObject {
                            put("type", "text")
                            put("text", prompt)
                        })
                    })
                    put("model", model)
                    put("approvalPolicy", "never")
                    // Optional effort parameter
                    request.params["effort"]?.let { effort ->
                        put("effort", effort as String)
                    }
                })

                // Wait for turn completion (with timeout)
                val timeoutMs = request.timeoutMs ?: DEFAULT_TIMEOUT_MS
                // The response to turn/start only acknowledges the request, and the text arrives
                // through delta notifications, so the real wait is for turn/completed. On timeout
                // the thread is not archived and turnCount is not incremented.
                val completionParams = withTimeoutOrNull(timeoutMs) {
                    turnCompleted.await()
                } ?: throw LlmProviderException(
                    category = ErrorCategory.TIMEOUT,
                    code = "CODEX_TURN_TIMEOUT",
                    message = "Codex turn timeout after ${timeoutMs}ms"
                )

                // Extract turn status from the completion message
                // Structure: {params: {turn: {status, error}}}
                val turn = completionParams["params"]?.jsonObject?.get("turn")?.jsonObject
                // status is null when the message has no params.turn. Only "failed" throws; any
                // other value than "completed" still returns the collected text, with finishReason
                // set to error.
                val status = turn?.get("status")?.jsonPrimitive?.contentOrNull

                // Check for turn failure
                if (status == "failed") {
                    // The exception code carries the server's codexErrorInfo. For example,
                    // ContextWindowExceeded gives CODEX_TURN_ContextWindowExceeded with category
                    // RESOURCE_EXHAUSTED, and a missing value gives CODEX_TURN_FAILED.
                    val errorObj = turn?.get("error")?.jsonObject
                    val errorMsg = errorObj?.get("message")?.jsonPrimitive?.contentOrNull ?: "Unknown"
                    val codexErrorInfo = errorObj?.get("codexErrorInfo")?.jsonPrimitive?.contentOrNull
                    throw LlmProviderException(
                        category = classifyCodexError(codexErrorInfo),
                        code = "CODEX_TURN_${codexErrorInfo ?: "FAILED"}",
                        message = "Codex turn failed: $errorMsg"
                    )
                }

                // Wait briefly for the token usage notification
                val lastUsage = withTimeoutOrNull(2000) { tokenUsageReceived.await() }

                // Usage may arrive after turn/completed, so the code above waits up to two more
                // seconds. If no usage arrives, every count is 0 and the computed cost is 0.
                val inputTokens = lastUsage?.get("inputTokens")?.jsonPrimitive?.intOrNull ?: 0
                val outputTokens = lastUsage?.get("outputTokens")?.jsonPrimitive?.intOrNull ?: 0
                val cachedTokens = lastUsage?.get("cachedInputTokens")?.jsonPrimitive?.intOrNull ?: 0
                val reasoningTokens = lastUsage?.get("reasoningOutputTokens")?.jsonPrimitive?.intOrNull ?: 0

                val duration = System.currentTimeMillis() - startTime
                // The cost is an estimate priced from the mapped model name, not a charge reported
                // by the server.
                val cost = computeRealCost(model, inputTokens, outputTokens, cachedTokens)

                LlmUsageTracker.record(
                    provider = source,
                    inputTokens = inputTokens,
                    outputTokens = outputTokens,
                    cacheTokens = cachedTokens,
                    costUsd = cost,
                    durationMs = duration
                )

                val perfTag = request.perfTag
                val tagPart = if (perfTag != null) " | tag=$perfTag" else ""
                println("[PERF-LLM] $source | cost=\$${"%.4f".format(cost)} | in=$inputTokens out=$outputTokens cached=$cachedTokens reasoning=$reasoningTokens | duration=${duration}ms | model=$model | response=${textAccumulator.length} chars$tagPart")

                // Reached only after a completion that did not fail, so turns that time out or
                // fail do not count toward MAX_TURNS_BEFORE_RESTART.
                turnCount++

                // Archive the thread
                try {
                    // Archiving is sent as a notification, so no reply is awaited and a write
                    // error is swallowed. The thread is never used again, because each turn
                    // creates its own thread.
                    sendNotification("thread/archive", buildJsonObject {
                        put("threadId", threadId)
                    })
                } catch (_: Exception) { /* best-effort */ }

                // totalTokens is input plus output. Cached tokens are already part of inputTokens,
                // as computeRealCost assumes, and reasoning tokens appear only in the perf log.
                return LlmResponse(
                    content = textAccumulator.toString(),
                    finishReason = if (status == "completed") "stop" else "error",
                    usage = LlmUsage(
                        promptTokens = inputTokens,
                        completionTokens = outputTokens,
                        totalTokens = inputTokens + outputTokens,
                        costUsd = cost,
                        model = request.model
                    ),
                    toolUseBlocks = emptyList()
                )

            } finally {
                // If shutdown ran in the meantime and cleared the handler map, these removals find
                // nothing and change nothing.
                unregisterHandler("item/agentMessage/delta", deltaHandler)
                unregisterHandler("turn/completed", completedHandler)
                unregisterHandler("thread/tokenUsage/updated", usageHandler)
            }
        }
    }

    // ========================================================================
    // Process Lifecycle
    // ========================================================================

    private suspend fun ensureRunning() {
        // Fast path: a live, initialized process is reused unless it has run for
        // MAX_PROCESS_LIFETIME_MS or served MAX_TURNS_BEFORE_RESTART turns. For example, the turn
        // after the 200th counted turn stops the process and starts a new one.
        if (process?.isAlive == true && initialized) {
            // Check lifetime and turn count — recycle the process
            val uptime = System.currentTimeMillis() - processStartTime
            if (uptime >= MAX_PROCESS_LIFETIME_MS || turnCount >= MAX_TURNS_BEFORE_RESTART) {
                println("[CODEX] Process lifetime/turn limit reached — recycling")
                shutdown()
            } else {
                return
            }
        }

        // A process that died, or never finished initialize, is torn down first. This fails its
        // pending requests and clears its handlers before a new process starts.
        if (process != null) {
            shutdown()
        }

        val binaryPath = resolveCodexBinary()
        // A .cmd path is a batch script, which Windows runs only through cmd.exe /c. Any other
        // path is started directly with the app-server argument.
        val command = if (binaryPath.endsWith(".cmd", ignoreCase = true)) {
            listOf("cmd.exe", "/c", binaryPath, "app-server")
        } else {
            listOf(binaryPath, "app-server")
        }

        // The child runs in workingDirectory, and its stderr is kept separate so log text never
        // mixes into the JSON stream on stdout.
        val pb = ProcessBuilder(command)
            .directory(workingDirectory)
            .redirectErrorStream(false) // stderr separate from stdout

        // Starting a process blocks, so it runs on Dispatchers.IO.
        process = withContext(Dispatchers.IO) { pb.start() }
        processStartTime = System.currentTimeMillis()
        turnCount = 0
        // The writer must exist before doInitialize, since sendRequest and sendNotification lock
        // on it and write to it. The reader loop is also started before doInitialize, because only
        // that loop can deliver the initialize response.
        writer = BufferedWriter(OutputStreamWriter(process!!.outputStream, Charsets.UTF_8))

        // Drain stderr in background thread
        val stderrThread = Thread {
            // stderr is drained continuously so a full stderr pipe cannot block the child. Each
            // line is only logged.
            try {
                process!!.errorStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.forEach { println("[CODEX-STDERR] $it") }
                }
            } catch (_: Exception) { /* stream closed */ }
        }.apply {
            isDaemon = true
            name = "codex-stderr"
            start()
        }

        // Start reader on stdout in background thread
        startReaderLoop()

        // Send initialize + initialized notification
        doInitialize()

        println("[CODEX] Process started — pid=${process!!.pid()}, binary=$binaryPath")
    }

    /**
     * Shutdown the Codex process.
     */
    fun shutdown() {
        // Closing the writer closes the child's stdin first. The process is then asked to stop,
        // given five seconds, and killed forcibly with three more seconds to exit.
        try {
            writer?.close()
        } catch (_: Exception) { }

        process?.let { proc ->
            if (proc.isAlive) {
                proc.destroy()
                try {
                    if (!proc.waitFor(5, TimeUnit.SECONDS)) {
                        proc.destroyForcibly()
                        proc.waitFor(3, TimeUnit.SECONDS)
                    }
                } catch (_: Exception) {
                    proc.destroyForcibly()
                }
            }
        }

        // With these cleared, the next ensureRunning starts a fresh process and repeats the
        // handshake.
        process = null
        writer = null
        initialized = false

        // Cancel all pending requests
        pendingRequests.values.forEach { deferred ->
            deferred.completeExceptionally(
                LlmProviderException(
                    category = ErrorCategory.EXTERNAL_SERVICE_ERROR,
                    code = "CODEX_SHUTDOWN",
                    message = "Codex app-server process terminated"
                )
            )
        }
        // Pending requests were just failed with CODEX_SHUTDOWN, so a coroutine waiting in
        // sendRequest throws instead of waiting out its timeout. Clearing the handlers also drops
        // those of any turn still running.
        pendingRequests.clear()
        notificationHandlers.clear()
    }

    // ========================================================================
    // JSON-RPC Communication
    // ========================================================================

    /**
     * Start background reader loop on stdout.
     * Parses each line as JSON and routes to pendingRequests (by id) or notificationHandlers (by method).
     */
    private fun startReaderLoop() {
        val readerThread = Thread {
            try {
                process!!.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                    if (line.isBlank()) return@forEachLine
                    // Lines that do not parse as JSON objects are logged by their first 80
                    // characters and skipped, and the loop keeps running.
                    val msg = try {
                        jsonParser.decodeFromString<JsonObject>(line)
                    } catch (e: Exception) {
                        // Non-JSON line — log and skip
                        println("[CODEX] Skipping non-JSON line: ${line.take(80)}")
                        return@forEachLine
                    }

                    // JSON-RPC response (has "id" field matching a pending request)
                    val id = (msg["id"] as? JsonPrimitive)?.intOrNull
                    // An id counts as a response only while a request is still waiting for it. An
                    // id with no pending entry, such as one whose request timed out, falls through
                    // to routing by method.
                    if (id != null) {
                        val deferred = pendingRequests.remove(id)
                        if (deferred != null) {
                            deferred.complete(msg)
                            return@forEachLine
                        }
                    }

                    // Notification (no id, has method)
                    val method = (msg["method"] as? JsonPrimitive)?.contentOrNull
                    // Handler lists are CopyOnWriteArrayList, so executeTurn can add or remove
                    // handlers while this loop iterates. An exception in one handler does not stop
                    // the others or the reader.
                    if (method != null) {
                        notificationHandlers[method]?.forEach { handler ->
                            try {
                                handler.invoke(msg)
                            } catch (_: Exception) { /* handler error — don't crash reader */ }
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached only on a read or decode failure. A normal end of stdout ends the loop
                // silently.
                println("[CODEX] Reader loop ended: ${e.message}")
            }
        }.apply {
            isDaemon = true
            name = "codex-reader"
            start()
        }
    }

    /**
     * Send a JSON-RPC request and wait for the response.
     */
    private suspend fun sendRequest(method: String, params: JsonObject, timeoutMs: Long = 60_000L): JsonObject {
        return withContext(Dispatchers.IO) {
            val id = nextId.getAndIncrement()
            val deferred = CompletableDeferred<JsonObject>()
            // The request is registered before its line is written, so a fast response always
            // finds a waiting entry.
            pendingRequests[id] = deferred

            val request = buildJsonObject {
                put("jsonrpc", "2.0")
                put("method", method)
                put("id", id)
                put("params", params)
            }

            // Write to stdin
            synchronized(writer!!) {
                writer!!.write(request.toString())
                writer!!.newLine()
                writer!!.flush()
            }

            // Wait for response
            val response = withTimeoutOrNull(timeoutMs) {
                deferred.await()
            } ?: run {
                // Removing the entry on timeout means a late response is no longer taken as a
                // reply. The reader then routes it by method, if it has one.
                pendingRequests.remove(id)
                throw LlmProviderException(
                    category = ErrorCategory.TIMEOUT,
                    code = "CODEX_TIMEOUT",
                    message = "Codex app-server timeout (method=$method, ${timeoutMs}ms)"
                )
            }

            // Check for error
            response["error"]?.jsonObject?.let { error ->
                val code = error["code"]?.jsonPrimitive?.intOrNull ?: -1
                val errorMsg = error["message"]?.jsonPrimitive?.contentOrNull ?: "Unknown"
                // -32601, the JSON-RPC "method not found" code, becomes CONTRACT_VIOLATION; -32001
                // becomes RESOURCE_EXHAUSTED; anything else becomes EXTERNAL_SERVICE_ERROR. A
                // missing code is -1, which gives CODEX_RPC_-1.
                throw LlmProviderException(
                    category = when (code) {
                        -32601 -> ErrorCategory.CONTRACT_VIOLATION
                        -32001 -> ErrorCategory.RESOURCE_EXHAUSTED
                        else -> ErrorCategory.EXTERNAL_SERVICE_ERROR
                    },
                    code = "CODEX_RPC_$code",
                    message = "Codex JSON-RPC error: $errorMsg"
                )
            }

            response
        }
    }

    /**
     * Send a JSON-RPC notification (no response expected).
     */
    private fun sendNotification(method: String, params: JsonObject? = null) {
        // Unlike sendRequest, a notification carries no id, so no reply is tracked, and it writes
        // on the calling thread. It takes the same writer lock, so its line is never mixed into a
        // request line.
        val notification = buildJsonObject {
            put("jsonrpc", "2.0")
            put("method", method)
            if (params != null) {
                put("params", params)
            }
        }

        synchronized(writer!!) {
            writer!!.write(notification.toString())
            writer!!.newLine()
            writer!!.flush()
        }
    }

    /**
     * JSON-RPC initialize handshake.
     */
    private suspend fun doInitialize() {
        // A timeout or error response throws here and leaves initialized false. The next turn then
        // finds an uninitialized process, tears it down and starts over.
        val response = sendRequest("initialize", buildJsonObject {
            put("clientInfo", buildJsonObject {
                put("name", "soltemex")
                put("title", "soltemex Desktop")
                put("version", "1.0.0")
            })
            put("capabilities", buildJsonObject {
                put("experimentalApi", false)
            })
        })

        // Send initialized notification
        sendNotification("initialized")

        initialized = true

        // The result fields are only logged; nothing else reads them.
        val result = response["result"]?.jsonObject
        println("[CODEX] Initialized — platform=${result?.get("platformFamily")}, os=${result?.get("platformOs")}, agent=${result?.get("userAgent")}")
    }

    /**
     * Create a new thread for a turn.
     * Returns the thread ID extracted from {result: {thread: {id: "..."}}}.
     */
    private suspend fun createThread(): String {
        // The thread is opened with defaultModel. The model actually used for the turn is sent
        // separately in turn/start.
        val response = sendRequest("thread/start", buildJsonObject {
            put("model", defaultModel)
            put("cwd", workingDirectory.absolutePath)
            put("approvalPolicy", "never")
        })

        val result = response["result"]?.jsonObject
        val thread = result?.get("thread")?.jsonObject
        val threadId = thread?.get("id")?.jsonPrimitive?.contentOrNull

        return threadId ?: throw LlmProviderException(
            category = ErrorCategory.EXTERNAL_SERVICE_ERROR,
            code = "CODEX_THREAD_CREATE_FAILED",
            message = "Failed to create Codex thread"
        )
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    private fun isForThread(message: JsonObject, threadId: String): Boolean {
        // A message without params.threadId passes the check for every turn. For example, a
        // turn/completed that has no threadId completes whichever turn is waiting.
        val id = ((message["params"] as? JsonObject)?.get("threadId") as? JsonPrimitive)?.contentOrNull
        return id == null || id == threadId
    }

    /**
     * Compares the runs of digits in each name as numbers. For example, 0.10.2 ranks above 0.9.9
     * because 10 is greater than 9 at the second position. When all shared parts are equal, the
     * name with more numbers wins (1.2.0 over 1.2), and only equal number lists fall back to plain
     * string order.
     */
    private fun compareVersions(a: String, b: String): Int {
        val pa = Regex("\\d+").findAll(a).map { it.value.toLongOrNull() ?: 0L }.toList()
        val pb = Regex("\\d+").findAll(b).map { it.value.toLongOrNull() ?: 0L }.toList()
        for (i in 0 until minOf(pa.size, pb.size)) {
            if (pa[i] != pb[i]) return pa[i].compareTo(pb[i])
        }
        return if (pa.size != pb.size) pa.size.compareTo(pb.size) else a.compareTo(b)
    }

    private fun registerHandler(method: String, handler: (JsonObject) -> Unit) {
        // getOrPut creates the list on the first registration for a method, and handlers are
        // appended. Removal in unregisterHandler matches the same lambda instance, which is why
        // executeTurn keeps references to its handlers.
        notificationHandlers.getOrPut(method) { CopyOnWriteArrayList() }.add(handler)
    }

    private fun unregisterHandler(method: String, handler: (JsonObject) -> Unit) {
        notificationHandlers[method]?.remove(handler)
    }

    /**
     * Checks run in order and match substrings case-insensitively, so gpt-5.4-mini is tested
     * before gpt-5.4, which it contains. For example, GPT-5.4-Mini-2 maps to gpt-5.4-mini, and an
     * unmatched name falls back to defaultModel.
     */
    private fun mapToCodexModel(model: String): String = when {
        model.contains("gpt-5.5", ignoreCase = true) -> "gpt-5.5"
        model.contains("gpt-5.4-mini", ignoreCase = true) -> "gpt-5.4-mini"
        model.contains("gpt-5.4", ignoreCase = true) -> "gpt-5.4"
        model.contains("o4-mini", ignoreCase = true) -> "o4-mini"
        model.contains("o3", ignoreCase = true) -> "o3"
        else -> defaultModel
    }

    /**
     * Compute the equivalent API cost in USD for the given token counts.
     */
    private fun computeRealCost(model: String, inputTokens: Int, outputTokens: Int, cachedTokens: Int = 0): Double {
        // Rates are in USD per million tokens, since the total is divided by 1,000,000, and cached
        // input costs a tenth of the input rate. For gpt-5.4 with 10,000 input tokens (4,000
        // cached) and 2,000 output tokens: 6,000×1.25 + 4,000×0.125 + 2,000×5 = 18,000, which
        // gives 0.018 USD.
        val (inRate, outRate) = when {
            model.contains("gpt-5.5") -> Pair(2.50, 10.00)
            model.contains("gpt-5.4-mini") -> Pair(0.30, 1.20)
            model.contains("gpt-5.4") -> Pair(1.25, 5.00)
            model.contains("o4-mini") -> Pair(1.10, 4.40)
            model.contains("o3") -> Pair(2.00, 8.00)
            else -> Pair(1.25, 5.00) // gpt-5.4 default
        }
        // Clamped at zero, so a cached count larger than the input count does not subtract from
        // the cost.
        val uncachedInput = (inputTokens - cachedTokens).coerceAtLeast(0)
        return (uncachedInput * inRate + cachedTokens * inRate * 0.1 + outputTokens * outRate) / 1_000_000
    }

    /**
     * Classify Codex error info into ErrorCategory.
     */
    private fun classifyCodexError(codexErrorInfo: String?): ErrorCategory = when (codexErrorInfo) {
        "InternalServerError" -> ErrorCategory.EXTERNAL_SERVICE_ERROR
        "BadRequest" -> ErrorCategory.CONTRACT_VIOLATION
        "Unauthorized" -> ErrorCategory.PERMISSION_DENIED
        "SessionBudgetExceeded" -> ErrorCategory.RESOURCE_EXHAUSTED
        "ContextWindowExceeded" -> ErrorCategory.RESOURCE_EXHAUSTED
        "UsageLimitExceeded" -> ErrorCategory.RESOURCE_EXHAUSTED
        "SandboxError" -> ErrorCategory.EXTERNAL_SERVICE_ERROR
        "ResponseStreamDisconnected" -> ErrorCategory.IO_ERROR
        "ResponseStreamConnectionFailed" -> ErrorCategory.IO_ERROR
        "HttpConnectionFailed" -> ErrorCategory.IO_ERROR
        "ResponseTooManyFailedAttempts" -> ErrorCategory.EXTERNAL_SERVICE_ERROR
        "Other" -> ErrorCategory.UNKNOWN
        // A failed turn without codexErrorInfo maps to UNKNOWN here. Any value not listed maps to
        // EXTERNAL_SERVICE_ERROR.
        null -> ErrorCategory.UNKNOWN
        else -> ErrorCategory.EXTERNAL_SERVICE_ERROR
    }

    /**
     * Resolve Codex binary: explicit path first; on Windows the newest standalone release,
     * then PATH, then npm global; elsewhere PATH.
     */
    private fun resolveCodexBinary(): String {
        // Any configured path other than the plain name codex is returned as is, without checking
        // that it exists. Only the default name triggers the search below.
        if (codexBinaryPath != "codex") return codexBinaryPath

        val isWindows = System.getProperty("os.name").lowercase().contains("win")

        if (isWindows) {
            // CODEX_HOME, when set, replaces the .codex folder under USERPROFILE.
            val codexHome = System.getenv("CODEX_HOME") ?: "${System.getenv("USERPROFILE")}\\.codex"
            val releasesDir = File("$codexHome\\packages\\standalone\\releases")
            if (releasesDir.exists()) {
                // Subdirectories are sorted newest first by compareVersions, and only the newest
                // is checked for codex.exe. If it has none, the search moves on to where instead
                // of trying older releases.
                val latestDir = releasesDir.listFiles()
                    ?.filter { it.isDirectory }
                    ?.sortedWith { a, b -> compareVersions(b.name, a.name) }
                    ?.firstOrNull()
                if (latestDir != null) {
                    val exe = File(latestDir, "codex.exe")
                    if (exe.exists()) return exe.absolutePath
                }
            }

            try {
                val probe = ProcessBuilder("where", "codex")
                    .redirectErrorStream(true)
                    .start()
                // The output is read to its end before waitFor, so the five-second wait starts
                // only after the probe has closed its output. where can print several matches, and
                // only the first line is used.
                val output = probe.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
                if (probe.waitFor(5, TimeUnit.SECONDS) && probe.exitValue() == 0 && output.isNotBlank()) {
                    return output.lines().first().trim()
                }
            } catch (_: Exception) { }

            // Last Windows fallback is the npm global shim, a .cmd file that ensureRunning then
            // launches through cmd.exe.
            val npmCmd = File("${System.getenv("APPDATA")}\\npm\\codex.cmd")
            if (npmCmd.exists()) return npmCmd.absolutePath
        } else {
            try {
                val probe = ProcessBuilder("which", "codex")
                    .redirectErrorStream(true)
                    .start()
                val output = probe.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
                if (probe.waitFor(5, TimeUnit.SECONDS) && probe.exitValue() == 0 && output.isNotBlank()) {
                    return output
                }
            } catch (_: Exception) { }
        }

        // When nothing is found, the bare name is returned, and the operating system resolves it
        // when the process starts.
        return "codex"
    }
}
