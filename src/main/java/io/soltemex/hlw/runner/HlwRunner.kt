package io.soltemex.hlw.runner

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.LlmAction
import io.soltemex.execution.PathResolver
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.AgentMode
import io.soltemex.governor.ServiceProfile
import io.soltemex.governor.StepEvent
import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwIteration
import io.soltemex.hlw.model.HlwMeta
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwStatus
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.model.TransformHint
import io.soltemex.hlw.normalize.HlwNormalizer
import io.soltemex.hlw.store.ScriptPacker
import io.soltemex.hlw.validation.WorkflowValidator
import io.soltemex.server.registry.FindWorkflow
import io.soltemex.util.PlatformEnv
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.UUID
import io.soltemex.governor.RunStatus as StepStatus

/**
 * HLW Runner — 파싱된 워크플로우를 노드 순서대로 실행한다.
 *
 * 노드별 실행:
 * - Input: 필드 값이 변수에 있는지 확인 (없으면 기본값, 필수 필드가 없으면 실패)
 * - Observe: target 이 http(s) URL 이면 GET, 아니면 LLM 조회
 * - Transform: [TransformEngine] 으로 먼저, 못 하면 LLM (큰 입력은 잘라서 한 번 더)
 * - Decide: 분기 하나면 그대로, 아니면 LLM 이 분기 키를 고른다. 고른 target 으로 이동 ("end"는 조기 종료)
 * - Act: step 이 있으면 그대로 실행 (API_CALL, FILE_*, COMMAND, PLUGIN, NOOP),
 *   없으면 LLM 이 동작을 만들고 실행 (실패한 API 호출은 한 번 고쳐서 다시)
 * - Repeat: over 배열의 항목마다 body 실행, 결과 배열은 output 과 `_repeat_results`
 * - SubWorkflow: workflowRef 워크플로우를 실행하고 outputMapping 대로 변수를 가져온다
 *
 * 실패 처리 (onError): "retry:N" 은 N번 더 시도, 그 뒤 "then skip|decide" 는 다음 노드로,
 * "abort" 는 ABORTED 로 중단. onError 가 없으면 FAILED 로 중단.
 */
class HlwRunner(
    private val llmProvider: LlmProvider,
    private val model: String = llmProvider.defaultModel,
    private val executor: Executor? = null
) {

    /**
     * 자동 수정 실행([run])의 결과.
     * workflow: 변수 참조를 고친 워크플로우 (고친 것이 없으면 null), fixes: 고친 내역.
     */
    data class FixRunResult(
        val result: HlwExecutionResult,
        val workflow: HlwWorkflow?,
        val fixes: List<HlwNormalizer.Correction>
    )

    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * 워크플로우를 실행한다.
     *
     * @param initialContext 시작 변수 (workflow.inputs 의 기본값은 없는 이름에만 채운다)
     * @param onStep 노드 시작/종료 이벤트
     */
    suspend fun execute(
        workflow: HlwWorkflow,
        initialContext: Map<String, JsonElement> = emptyMap(),
        requesterId: String? = null,
        requesterRole: String? = null,
        serviceProfiles: Map<String, ServiceProfile> = emptyMap(),
        onStep: ((StepEvent) -> Unit)? = null
    ): HlwExecutionResult {
        val executionId = UUID.randomUUID().toString()
        val context = HlwContext(
            variables = initialContext.toMutableMap(),
            meta = HlwMeta(workflowId = workflow.id, executionId = executionId),
            userId = requesterId,
            role = requesterRole,
            sessionId = executionId,
            serviceProfiles = serviceProfiles,
            workflowIntent = workflow.description.ifBlank { null }
        )
        return runWorkflow(workflow, context, ActionCallbackAdapter(onStep))
    }

    /**
     * 변수 참조를 [HlwNormalizer] 로 고친 뒤 실행한다.
     */
    suspend fun run(
        workflow: HlwWorkflow,
        initialContext: Map<String, JsonElement> = emptyMap(),
        requesterId: String? = null,
        requesterRole: String? = null,
        serviceProfiles: Map<String, ServiceProfile> = emptyMap(),
        onStep: ((StepEvent) -> Unit)? = null
    ): FixRunResult {
        val normalized = HlwNormalizer.normalize(workflow)
        val result = execute(normalized.workflow, initialContext, requesterId, requesterRole, serviceProfiles, onStep)
        return FixRunResult(
            result = result,
            workflow = normalized.workflow.takeIf { normalized.corrections.isNotEmpty() },
            fixes = normalized.corrections
        )
    }

    private suspend fun runWorkflow(workflow: HlwWorkflow, context: HlwContext, emit: (StepEvent) -> Unit): HlwExecutionResult {
        val start = System.currentTimeMillis()
        println("[HLW-RUN] START '${workflow.name}' (${workflow.id}) nodes=${workflow.nodes.size}")
        for (input in workflow.inputs) {
            if (input.name !in context.variables && input.defaultValue != null) {
                context.variables[input.name] = JsonPrimitive(input.defaultValue)
            }
        }

        val nodes = workflow.nodes
        val indexById = nodes.withIndex().associate { it.value.id to it.index }
        val records = mutableListOf<NodeRecord>()
        // 고르지 않은 분기의 시작 노드 → 합류 노드 (그 사이는 건너뛴다)
        val skipTo = mutableMapOf<Int, Int>()
        var status = RunStatus.COMPLETED
        var error: String? = null
        var visits = 0
        var i = 0

        while (i < nodes.size) {
            // 뒤로 가는 분기가 끝나지 않는 경우를 막는다
            if (++visits > nodes.size * MAX_VISITS_PER_NODE) {
                status = RunStatus.FAILED
                error = "Loop limit exceeded (${nodes.size * MAX_VISITS_PER_NODE} node runs)"
                break
            }
            val convergeIdx = skipTo.remove(i)
            if (convergeIdx != null && convergeIdx > i) {
                nodes.subList(i, convergeIdx).forEach { records += skippedRecord(it) }
                i = convergeIdx
                continue
            }

            val node = nodes[i]
            val record = runRecorded(node, context, i, nodes.size, emit)
            records += record

            if (record.status == HlwStatus.FAILED) {
                when (fallbackOf(node.onError)) {
                    "skip", "decide" -> { i++; continue }
                    "abort" -> { status = RunStatus.ABORTED; error = "${node.id}: ${record.errorMessage}"; break }
                    else -> { status = RunStatus.FAILED; error = "${node.id}: ${record.errorMessage}"; break }
                }
            }

            if (node is HlwNode.Decide && record.decision != null) {
                val target = node.branches[record.decision]
                if (target == "end") {
                    status = RunStatus.ENDED_EARLY
                    nodes.subList(i + 1, nodes.size).forEach { records += skippedRecord(it) }
                    break
                }
                val targetIdx = target?.takeIf { it.isNotEmpty() }?.let { indexById[it] }
                if (targetIdx != null) {
                    val converge = node.convergeAt?.let { if (it == "end") nodes.size else indexById[it] }
                    if (converge != null) {
                        for (other in node.branches.values) {
                            val otherIdx = indexById[other] ?: continue
                            if (otherIdx != targetIdx && otherIdx < converge) skipTo[otherIdx] = converge
                        }
                    }
                    if (targetIdx > i + 1) nodes.subList(i + 1, targetIdx).forEach { records += skippedRecord(it) }
                    i = targetIdx
                    continue
                }
            }
            i++
        }

        val duration = System.currentTimeMillis() - start
        println("[HLW-RUN] END '${workflow.name}' status=$status (${duration}ms, ${records.size} records)")
        return HlwExecutionResult(
            executionId = workflow.id,
            status = status,
            context = context,
            nodeRecords = records,
            totalDurationMs = duration,
            error = error,
            scenarioName = workflow.name
        )
    }

    /** 노드 하나를 onError 재시도와 함께 실행하고 기록을 만든다. */
    private suspend fun runRecorded(
        node: HlwNode,
        context: HlwContext,
        index: Int,
        total: Int,
        emit: (StepEvent) -> Unit
    ): NodeRecord {
        val started = System.currentTimeMillis()
        val nodeType = node.type.name.lowercase()
        emit(StepEvent(node.id, AgentMode.HLW, node.description.take(80), StepStatus.RUNNING, nodeType, index, total))
        val inputValue = node.input?.let { context.variables[it] }

        var decision: String? = null
        var result: NodeRunResult = NodeRunResult.Failure("not run")
        for (attempt in 0..retriesOf(node.onError)) {
            if (attempt > 0) println("[HLW-RUN] retry ${node.id} ($attempt)")
            result = if (node is HlwNode.Decide) {
                when (val branch = runDecide(node, context)) {
                    is BranchOutcome.Success -> { decision = branch.branch; NodeRunResult.Success(null) }
                    is BranchOutcome.Failure -> NodeRunResult.Failure(branch.error)
                }
            } else {
                runNode(node, context)
            }
            if (result is NodeRunResult.Success) break
        }

        val ended = System.currentTimeMillis()
        val output = (result as? NodeRunResult.Success)?.output
        val errorMessage = (result as? NodeRunResult.Failure)?.error
        val summary = decision?.let { "→ $it" } ?: output?.let { summarize(it) }
        println("[HLW-RUN] ${node.id} (${nodeType}) ${if (errorMessage == null) "OK" else "FAIL: ${errorMessage.take(200)}"} ${ended - started}ms")
        emit(StepEvent(
            node.id, AgentMode.HLW, node.description.take(80),
            if (errorMessage == null) StepStatus.SUCCESS else StepStatus.FAIL,
            nodeType, index, total, ended - started, summary ?: errorMessage
        ))
        return NodeRecord(
            nodeId = node.id,
            nodeType = node.type,
            status = if (errorMessage == null) HlwStatus.SUCCESS else HlwStatus.FAILED,
            output = output,
            durationMs = ended - started,
            errorMessage = errorMessage,
            decision = decision,
            inputJson = inputValue?.toString(),
            summary = summary,
            startedAt = Instant.ofEpochMilli(started).toString(),
            endedAt = Instant.ofEpochMilli(ended).toString()
        )
    }

    private fun skippedRecord(node: HlwNode): NodeRecord =
        NodeRecord(nodeId = node.id, nodeType = node.type, status = HlwStatus.SKIPPED)

    /**
     * 노드 하나를 실행한다. 성공하고 노드에 output 이 있으면 그 변수에 결과를 담는다.
     */
    suspend fun runNode(node: HlwNode, context: HlwContext): NodeRunResult {
        val result = try {
            when (node) {
                is HlwNode.Input -> runInput(node, context)
                is HlwNode.Observe -> runObserve(node, context)
                is HlwNode.Transform -> runTransform(node, context)
                is HlwNode.Act -> runAct(node, context)
                is HlwNode.Repeat -> runRepeat(node, context)
                is HlwNode.SubWorkflow -> runSubWorkflow(node, context)
                is HlwNode.Decide -> when (val branch = runDecide(node, context)) {
                    is BranchOutcome.Success -> NodeRunResult.Success(JsonPrimitive(branch.branch))
                    is BranchOutcome.Failure -> NodeRunResult.Failure(branch.error)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            NodeRunResult.Failure(e.message ?: e::class.simpleName ?: "error")
        }
        if (result is NodeRunResult.Success && result.output != null) {
            node.output?.let { context.variables[it] = result.output }
        }
        return result
    }

    /**
     * DECIDE 노드의 분기 키를 고른다. 분기가 하나면 LLM 없이 그 분기.
     * LLM 이 키 대신 target 노드 ID 를 답하면 그 노드로 가는 키로 바꾼다.
     */
    suspend fun runDecide(node: HlwNode.Decide, context: HlwContext): BranchOutcome {
        if (node.branches.isEmpty()) return BranchOutcome.Failure("Decide '${node.id}' has no branches")
        if (node.branches.size == 1) return BranchOutcome.Success(node.branches.keys.first())
        val content = try {
            callLlm(HlwPromptBuilder.buildDecidePrompt(node, context))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return BranchOutcome.Failure("LLM call failed: ${e.message}")
        }
        val answer = ((extractJson(content) as? JsonObject)?.get("branch") as? JsonPrimitive)?.contentOrNull
            ?: content.trim().trim('"')
        val key = node.branches.keys.firstOrNull { it == answer }
            ?: node.branches.keys.firstOrNull { it.equals(answer, ignoreCase = true) }
            ?: node.branches.entries.firstOrNull { it.value == answer }?.key
        return if (key != null) BranchOutcome.Success(key)
        else BranchOutcome.Failure("LLM branch '${answer.take(100)}' is not one of ${node.branches.keys}")
    }

    // ==================== 노드 종류별 ====================

    private fun runInput(node: HlwNode.Input, context: HlwContext): NodeRunResult {
        val missing = mutableListOf<String>()
        for (field in node.fields) {
            if (field.name in context.variables) continue
            if (field.defaultValue != null) context.variables[field.name] = JsonPrimitive(field.defaultValue)
            else if (field.required) missing += field.name
        }
        if (missing.isNotEmpty()) return NodeRunResult.Failure("Missing required input: ${missing.joinToString()}")
        return NodeRunResult.Success(buildJsonObject {
            for (field in node.fields) context.variables[field.name]?.let { put(field.name, it) }
        })
    }

    private suspend fun runObserve(node: HlwNode.Observe, context: HlwContext): NodeRunResult {
        val target = node.target?.let { resolveTemplate(it, context) }
        if (target != null && (target.startsWith("http://") || target.startsWith("https://"))) {
            return httpCall(buildJsonObject { put("method", "GET"); put("url", target) }, null, context).toNodeResult()
        }
        return llmJson(HlwPromptBuilder.buildObservePrompt(node, context), requireJson = false)
    }

    private suspend fun runTransform(node: HlwNode.Transform, context: HlwContext): NodeRunResult {
        val transform = node.transform?.let { node.copy(description = it) } ?: node
        val direct = when {
            transform.value != null -> TransformEngine.applySet(transform, context)
            transform.hint == TransformHint.MERGE || transform.description.contains("merge", ignoreCase = true) ->
                TransformEngine.applyMerge(transform, context)
            transform.hint == TransformHint.EXTRACT || transform.hint == TransformHint.PARSE ->
                TransformEngine.applyExtract(transform, context)
            else -> TransformEngine.applyCompute(transform, context) ?: TransformEngine.applyExtract(transform, context)
        }
        if (direct != null) return NodeRunResult.Success(direct)

        val first = llmJson(HlwPromptBuilder.buildTransformPrompt(transform, context), requireJson = true)
        if (first is NodeRunResult.Success) return first
        // 입력 배열이 크면 앞부분만 보여주고 한 번 더
        val inputArray = transform.input?.let { context.variables[it] }?.let { TransformEngine.toArray(it) }
        if (inputArray == null || inputArray.size <= TRANSFORM_RETRY_ITEMS) return first
        val truncated = JsonArray(inputArray.take(TRANSFORM_RETRY_ITEMS))
        return llmJson(HlwPromptBuilder.buildTransformRetryPrompt(transform, context, truncated), requireJson = true)
    }

    private suspend fun runAct(node: HlwNode.Act, context: HlwContext): NodeRunResult {
        node.step?.let { return runStep(resolveJson(it, context) as JsonObject, context) }

        // step 이 없으면 LLM 이 실행할 동작을 만든다 (target 이 있으면 단순 HTTP 동작)
        val prompt = if (node.target != null) HlwPromptBuilder.buildActPrompt(node, context)
            else HlwPromptBuilder.buildActExecPrompt(node, context)
        val parsed = extractJson(callLlm(prompt)) ?: return NodeRunResult.Failure("LLM returned no action for '${node.id}'")
        val actions = actionsOf(parsed) ?: return NodeRunResult.Success(parsed)
        var result = runActions(actions, context)
        val failed = result.second
        if (result.first is NodeRunResult.Failure && failed != null) {
            // 실패한 API 호출을 LLM 이 한 번 고친다
            val failedParams = (failed.params["params"] as? JsonObject ?: JsonObject(emptyMap()))
                .mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: v.toString() }
            val retry = HlwPromptBuilder.buildRetryPrompt(node, context, failed.status, failed.body, failedParams)
            val fixed = extractJson(callLlm(retry))?.let { actionsOf(it) }
            if (fixed != null) result = runActions(fixed, context)
        }
        return result.first
    }

    /** 실패한 API 호출 — 재시도 프롬프트용 */
    private class FailedCall(val params: JsonObject, val status: Int, val body: String)

    private suspend fun runActions(actions: List<JsonObject>, context: HlwContext): Pair<NodeRunResult, FailedCall?> {
        var last: NodeRunResult = NodeRunResult.Success(null)
        for (action in actions) {
            val step = resolveJson(action, context) as JsonObject
            if (stepType(step) == "API_CALL") {
                val response = httpCall(step["params"] as? JsonObject ?: JsonObject(emptyMap()), step, context)
                last = response.toNodeResult()
                if (last is NodeRunResult.Failure) return last to FailedCall(step, response.status, response.body)
            } else {
                last = runStep(step, context)
                if (last is NodeRunResult.Failure) return last to null
            }
        }
        return last to null
    }

    private suspend fun runRepeat(node: HlwNode.Repeat, context: HlwContext): NodeRunResult {
        val over = node.over ?: return NodeRunResult.Failure("Repeat '${node.id}' has no 'over'")
        val source = lookup(over, context) ?: return NodeRunResult.Failure("Repeat over variable '$over' not found")
        val items = TransformEngine.toArray(source) ?: return NodeRunResult.Failure("Repeat over '$over' is not an array")
        val results = mutableListOf<JsonElement>()
        for ((index, item) in items.withIndex()) {
            val iterationContext = context.copy(iteration = HlwIteration(index, items.size, item))
            node.asVar?.let { context.variables[it] = item }
            context.variables["_iteration_index"] = JsonPrimitive(index)
            context.variables["_iteration_total"] = JsonPrimitive(items.size)
            context.variables["_iteration_item"] = item
            var last: JsonElement? = null
            for (bodyNode in node.body) {
                var result: NodeRunResult = NodeRunResult.Failure("not run")
                for (attempt in 0..retriesOf(bodyNode.onError)) {
                    result = runNode(bodyNode, iterationContext)
                    if (result is NodeRunResult.Success) break
                }
                when (result) {
                    is NodeRunResult.Success -> last = result.output ?: last
                    is NodeRunResult.Failure -> if (fallbackOf(bodyNode.onError) !in setOf("skip", "decide")) {
                        return NodeRunResult.Failure("Repeat '${node.id}' item $index, ${bodyNode.id}: ${result.error}")
                    }
                }
            }
            results += last ?: JsonNull
        }
        val collected = JsonArray(results)
        context.variables["_repeat_results"] = collected
        println("[HLW-RUN] Repeat '${node.id}': ${items.size} items")
        return NodeRunResult.Success(collected)
    }

    private suspend fun runSubWorkflow(node: HlwNode.SubWorkflow, context: HlwContext): NodeRunResult {
        if (context.meta.depth >= MAX_SUB_DEPTH) return NodeRunResult.Failure("Sub-workflow nesting exceeds $MAX_SUB_DEPTH")
        val sub = FindWorkflow.findWorkflow(node.workflowRef)
            ?: return NodeRunResult.Failure("Sub-workflow not found: ${node.workflowRef}")
        val subContext = HlwContext(
            variables = node.inputMapping.mapNotNull { (from, to) -> context.variables[from]?.let { to to it } }.toMap().toMutableMap(),
            meta = HlwMeta(workflowId = sub.id, executionId = context.meta.executionId, depth = context.meta.depth + 1),
            userId = context.userId,
            role = context.role,
            sessionId = context.sessionId,
            serviceProfiles = context.serviceProfiles,
            workflowIntent = sub.description.ifBlank { null }
        )
        val result = runWorkflow(sub, subContext) { }
        if (result.status == RunStatus.FAILED || result.status == RunStatus.ABORTED) {
            return NodeRunResult.Failure("Sub-workflow '${sub.name}' ${result.status}: ${result.error}")
        }
        return NodeRunResult.Success(buildJsonObject {
            for ((from, to) in node.outputMapping) {
                subContext.variables[from]?.let { context.variables[to] = it; put(to, it) }
            }
        })
    }

    // ==================== step 실행 ====================

    private fun stepType(step: JsonObject): String =
        (step["type"] as? JsonPrimitive)?.contentOrNull?.uppercase() ?: "NOOP"

    private suspend fun runStep(step: JsonObject, context: HlwContext): NodeRunResult {
        val params = step["params"] as? JsonObject ?: JsonObject(emptyMap())
        fun param(name: String): String? = (params[name] as? JsonPrimitive)?.contentOrNull
        fun path(name: String): File? = param(name)?.let { File(PathResolver.resolve(it, context.userId, context.sessionId)) }
        return withContext(Dispatchers.IO) {
            when (val type = stepType(step)) {
                "API_CALL" -> httpCall(params, step, context).toNodeResult()
                "FILE_READ" -> {
                    val file = path("path") ?: return@withContext NodeRunResult.Failure("FILE_READ needs 'path'")
                    NodeRunResult.Success(JsonPrimitive(file.readText()))
                }
                "FILE_WRITE" -> {
                    val file = path("path") ?: return@withContext NodeRunResult.Failure("FILE_WRITE needs 'path'")
                    val content = param("content") ?: params["content"]?.toString() ?: ""
                    file.parentFile?.mkdirs()
                    file.writeText(content)
                    NodeRunResult.Success(buildJsonObject { put("path", file.path); put("bytes", content.toByteArray().size) })
                }
                "FILE_COPY", "FILE_MOVE" -> {
                    val from = path("source") ?: path("from") ?: return@withContext NodeRunResult.Failure("$type needs 'source'")
                    val to = path("target") ?: path("to") ?: return@withContext NodeRunResult.Failure("$type needs 'target'")
                    if (from.isDirectory && to.canonicalFile.startsWith(from.canonicalFile)) {
                        return@withContext NodeRunResult.Failure("$type cannot copy a directory into itself")
                    }
                    to.parentFile?.mkdirs()
                    from.copyRecursively(to, overwrite = true)
                    if (type == "FILE_MOVE") from.deleteRecursively()
                    NodeRunResult.Success(buildJsonObject { put("path", to.path) })
                }
                "FILE_DELETE" -> {
                    val file = path("path") ?: return@withContext NodeRunResult.Failure("FILE_DELETE needs 'path'")
                    NodeRunResult.Success(buildJsonObject { put("path", file.path); put("deleted", file.deleteRecursively()) })
                }
                "FILE_MKDIR" -> {
                    val file = path("path") ?: return@withContext NodeRunResult.Failure("FILE_MKDIR needs 'path'")
                    file.mkdirs()
                    NodeRunResult.Success(buildJsonObject { put("path", file.path) })
                }
                "COMMAND" -> runCommand(params, step, context)
                "PLUGIN" -> runPlugin(params, context)
                "NOOP" -> NodeRunResult.Success(null)
                else -> NodeRunResult.Failure("Unsupported step type: $type")
            }
        }
    }

    /**
     * COMMAND — script_b64(+interpreter) 또는 command(bash)를 [PLineRunner] 로 사용자 샌드박스에서 실행.
     * 변수는 SOLTEMEX_VAR_{NAME} 로 전달된다. 결과: 마지막 JSON 줄, 없으면 stdout.
     */
    private fun runCommand(params: JsonObject, step: JsonObject, context: HlwContext): NodeRunResult {
        val packed = (params["script_b64"] as? JsonPrimitive)?.contentOrNull
        val script = packed?.let { ScriptPacker.unpack(it) }
            ?: (params["command"] as? JsonPrimitive)?.contentOrNull
            ?: return NodeRunResult.Failure("COMMAND needs 'script_b64' or 'command'")
        val interpreter = (params["interpreter"] as? JsonPrimitive)?.contentOrNull
            ?: if (packed != null) ScriptPacker.detectInterpreter(script) else "bash"
        val binary = if (interpreter.startsWith("python")) PlatformEnv.python else interpreter
        val variables = context.variables.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: v.toString() }
        val result = PLineRunner(pythonPath = binary).run(
            script = script,
            variables = variables,
            userId = context.userId ?: "hlw",
            sessionId = context.sessionId ?: UUID.randomUUID().toString(),
            projectId = context.projectId,
            timeoutMs = timeoutOf(step, params) ?: COMMAND_TIMEOUT_MS
        )
        if (result.exitCode != 0) {
            FailureMemory.instance.recordFailure(result.stderr, script)
            return NodeRunResult.Failure("exit=${result.exitCode}: ${result.stderr.takeLast(500)}")
        }
        return NodeRunResult.Success(result.outputJson ?: JsonPrimitive(result.stdout))
    }

    /** PLUGIN — params.pluginId 의 플러그인 동작을 [executor] 로 실행. */
    private suspend fun runPlugin(params: JsonObject, context: HlwContext): NodeRunResult {
        val exec = executor ?: return NodeRunResult.Failure("PLUGIN step needs an executor")
        val pluginId = (params["pluginId"] as? JsonPrimitive)?.contentOrNull
            ?: return NodeRunResult.Failure("PLUGIN step has no pluginId")
        val action = (params["action"] as? JsonPrimitive)?.contentOrNull ?: ""
        val step = ExecutionStep.PluginStep(
            "hlw-${UUID.randomUUID().toString().take(8)}",
            pluginId,
            action,
            params.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: v.toString() }
        )
        if (!exec.canHandle(step)) return NodeRunResult.Failure("No executor for plugin '$pluginId'")
        val executionId = context.meta.executionId ?: UUID.randomUUID().toString()
        return when (val result = exec.execute(step, ExecutionContext(executionId, context.meta.workflowId ?: "hlw", executionId))) {
            is ExecutionResult.Success -> NodeRunResult.Success(buildJsonObject {
                result.output.value.forEach { (k, v) -> put(k, v) }
                result.output.stdout?.let { put("stdout", it) }
            })
            is ExecutionResult.Failure -> NodeRunResult.Failure("plugin '$pluginId' failed: ${result.error.message}")
        }
    }

    private fun timeoutOf(step: JsonObject?, params: JsonObject): Long? =
        ((step?.get("timeoutMs") ?: params["timeoutMs"]) as? JsonPrimitive)?.longOrNull

    // ==================== HTTP ====================

    /** HTTP 응답 — wrapper: {method, url, statusCode, body} (TransformEngine 이 읽는 모양) */
    private class HttpOutcome(val status: Int, val body: String, val wrapper: JsonObject) {
        fun toNodeResult(): NodeRunResult =
            if (status in 200..399) NodeRunResult.Success(wrapper)
            else NodeRunResult.Failure("HTTP $status: ${body.take(300)}")
    }

    /**
     * API_CALL — params: method, url, headers, body, auth_ref.
     * auth_ref 가 서비스 프로필을 가리키면 상대 URL 은 baseUrl 에 붙이고,
     * Authorization 헤더가 없으면 프로필의 토큰(없으면 로그인해서 받은 토큰)을 붙인다.
     */
    private suspend fun httpCall(params: JsonObject, step: JsonObject?, context: HlwContext): HttpOutcome {
        val method = ((params["method"] as? JsonPrimitive)?.contentOrNull ?: "GET").uppercase()
        var url = (params["url"] as? JsonPrimitive)?.contentOrNull ?: return HttpOutcome(0, "API_CALL needs 'url'", JsonObject(emptyMap()))
        val headers = (params["headers"] as? JsonObject)
            ?.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: v.toString() }?.toMutableMap()
            ?: mutableMapOf()
        val profile = (params["auth_ref"] as? JsonPrimitive)?.contentOrNull?.let { ref ->
            context.serviceProfiles[ref] ?: context.serviceProfiles.values.firstOrNull { it.domain.equals(ref, ignoreCase = true) }
        }
        if (profile != null) {
            if (!url.startsWith("http")) url = profile.baseUrl.trimEnd('/') + "/" + url.trimStart('/')
            if (headers.keys.none { it.equals("Authorization", ignoreCase = true) }) {
                (profile.cachedToken ?: login(profile))?.let { headers["Authorization"] = "Bearer $it" }
            }
        }
        val body = params["body"]?.takeIf { it !is JsonNull }?.let { if (it is JsonPrimitive && it.isString) it.content else it.toString() }
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofMillis(timeoutOf(step, params) ?: HTTP_TIMEOUT_MS))
            .method(method, if (body != null) HttpRequest.BodyPublishers.ofString(body) else HttpRequest.BodyPublishers.noBody())
        headers.forEach { (k, v) -> request.header(k, v) }
        if (body != null && headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
            request.header("Content-Type", "application/json")
        }
        val response = withContext(Dispatchers.IO) { http.send(request.build(), HttpResponse.BodyHandlers.ofString()) }
        val wrapper = buildJsonObject {
            put("method", method)
            put("url", url)
            put("statusCode", response.statusCode())
            put("body", response.body() ?: "")
        }
        return HttpOutcome(response.statusCode(), response.body() ?: "", wrapper)
    }

    /** 프로필의 인증 엔드포인트로 로그인해 토큰을 받는다. 실패하면 null. */
    private suspend fun login(profile: ServiceProfile): String? {
        val credentials = profile.credentials ?: return null
        val endpoint = profile.authEndpoint ?: return null
        val loginParams = buildJsonObject {
            put("method", "POST")
            put("url", profile.baseUrl.trimEnd('/') + "/" + endpoint.trimStart('/'))
            put("body", buildJsonObject { put("username", credentials.username); put("password", credentials.password) })
        }
        val response = httpCall(loginParams, null, HlwContext())
        if (response.status !in 200..299) {
            println("[HLW-RUN] login to ${profile.domain} failed: HTTP ${response.status}")
            return null
        }
        val json = runCatching { Json.parseToJsonElement(response.body) as? JsonObject }.getOrNull() ?: return null
        return listOf("accessToken", "access_token", "token")
            .firstNotNullOfOrNull { (json[it] as? JsonPrimitive)?.contentOrNull }
    }

    // ==================== LLM ====================

    private suspend fun callLlm(prompt: String): String =
        llmProvider.call(LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = prompt,
            model = model,
            maxTokens = llmProvider.defaultMaxTokens
        )).content

    private suspend fun llmJson(prompt: String, requireJson: Boolean): NodeRunResult {
        val content = callLlm(prompt)
        val parsed = extractJson(content)
        return when {
            parsed != null -> NodeRunResult.Success(parsed)
            requireJson || content.isBlank() -> NodeRunResult.Failure("LLM response is not JSON: ${content.take(200)}")
            else -> NodeRunResult.Success(JsonPrimitive(content.trim()))
        }
    }

    /** 응답에서 JSON 값을 꺼낸다 (코드블록, 앞뒤 설명 허용). */
    private fun extractJson(text: String): JsonElement? {
        val cleaned = text.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        runCatching { return Json.parseToJsonElement(cleaned) }
        val start = cleaned.indexOfFirst { it == '{' || it == '[' }
        if (start < 0) return null
        val end = cleaned.lastIndexOf(if (cleaned[start] == '{') '}' else ']')
        if (end <= start) return null
        return runCatching { Json.parseToJsonElement(cleaned.substring(start, end + 1)) }.getOrNull()
    }

    /** LLM 이 만든 동작 목록: 배열, {"actions": [...]}, step 하나 {"type", "params"}, HTTP 동작 {"method", "url"} */
    private fun actionsOf(parsed: JsonElement): List<JsonObject>? = when {
        parsed is JsonArray -> parsed.filterIsInstance<JsonObject>().takeIf { it.isNotEmpty() }
        parsed is JsonObject && parsed["actions"] is JsonArray -> (parsed["actions"] as JsonArray).filterIsInstance<JsonObject>()
        parsed is JsonObject && "type" in parsed && "params" in parsed -> listOf(parsed)
        parsed is JsonObject && "url" in parsed -> listOf(buildJsonObject { put("type", "API_CALL"); put("params", parsed) })
        else -> null
    }

    // ==================== 변수 ====================

    private val placeholder = Regex("""\{([A-Za-z_][A-Za-z0-9_]*(?:\.[A-Za-z0-9_]+)*)\}""")

    /** "name" 또는 "name.field.0" 경로의 변수 값 */
    private fun lookup(path: String, context: HlwContext): JsonElement? {
        val parts = path.split('.')
        var current: JsonElement = context.variables[parts[0]] ?: return null
        for (part in parts.drop(1)) {
            current = when (val c = current) {
                is JsonObject -> c[part]
                is JsonArray -> part.toIntOrNull()?.let { c.getOrNull(it) }
                else -> null
            } ?: return null
        }
        return current
    }

    private fun asText(value: JsonElement): String = (value as? JsonPrimitive)?.contentOrNull ?: value.toString()

    /** {var} / {var.path} 를 값으로 바꾼다. 없는 변수는 그대로 둔다. */
    private fun resolveTemplate(text: String, context: HlwContext): String =
        placeholder.replace(text) { m -> lookup(m.groupValues[1], context)?.let { asText(it) } ?: m.value }

    /** JSON 안의 문자열마다 [resolveTemplate]. 문자열 전체가 "{var}" 이면 값 그대로 넣는다. */
    private fun resolveJson(element: JsonElement, context: HlwContext): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.mapValues { resolveJson(it.value, context) })
        is JsonArray -> JsonArray(element.map { resolveJson(it, context) })
        is JsonPrimitive -> if (!element.isString) element else {
            placeholder.matchEntire(element.content)?.let { lookup(it.groupValues[1], context) }
                ?: JsonPrimitive(resolveTemplate(element.content, context))
        }
    }

    private fun summarize(output: JsonElement): String = when (output) {
        is JsonArray -> "${output.size} items"
        is JsonObject -> output["statusCode"]?.let { "HTTP ${asText(it)}" } ?: "${output.size} fields"
        else -> asText(output).take(200)
    }

    // ==================== onError ====================

    /** "retry:N ..." 의 N (없으면 0) */
    private fun retriesOf(onError: String?): Int =
        onError?.let { Regex("""retry:(\d+)""").find(WorkflowValidator.normalizeOnError(it))?.groupValues?.get(1)?.toIntOrNull() } ?: 0

    /** 재시도 뒤의 처리: "skip" | "decide" | "abort" | null (실패로 중단) */
    private fun fallbackOf(onError: String?): String? {
        val normalized = onError?.let { WorkflowValidator.normalizeOnError(it) } ?: return null
        return Regex("""then\s+(\w+)""").find(normalized)?.groupValues?.get(1)
            ?: normalized.takeIf { it in setOf("skip", "decide", "abort") }
    }

    companion object {
        /** 한 노드가 실행될 수 있는 최대 횟수 (뒤로 가는 분기 보호) */
        private const val MAX_VISITS_PER_NODE = 20
        private const val MAX_SUB_DEPTH = 5
        private const val TRANSFORM_RETRY_ITEMS = 20
        private const val HTTP_TIMEOUT_MS = 30_000L
        private const val COMMAND_TIMEOUT_MS = 120_000L
    }
}
