package io.soltemex.server.registry

import io.soltemex.audit.AuditLog
import io.soltemex.execution.Executor
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.ModelTiers
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.hlw.runner.HlwRunner
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.hlw.store.WorkflowRecord
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.inlet.InletSenderMappingStore
import io.soltemex.inlet.InletStore
import io.soltemex.knowledge.DocumentIndexer
import io.soltemex.knowledge.KnowledgeService
import io.soltemex.platform.credential.CredentialRepository
import io.soltemex.platform.crypto.MetaStore
import io.soltemex.platform.store.PlatformStore
import io.soltemex.plugin.PluginExecutor
import io.soltemex.plugin.PluginRegistry
import io.soltemex.sandbox.SandboxManager
import io.soltemex.server.background.BackgroundTaskRunner
import io.soltemex.server.inlet.InletManager
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.session.SessionManager
import io.soltemex.server.terminal.TerminalManager
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * ServiceRegistry — 실행 중인 서버가 서비스를 보관하는 한 곳.
 *
 * [RegistryBootstrap.start] fills it from the database settings at start-up, and
 * [RegistryBootstrap.applySystemLlmConfig] rebuilds the LLM members when the system LLM config is
 * saved. A service whose setting is absent stays null (the nullable members below).
 *
 * Members, one name each:
 *   services  — platformStore, metaStore, sessionManager, inletStore, inletManager,
 *               inletSenderMappingStore, workflowStore, credentialRepository, knowledgeService,
 *               documentIndexer, embeddingModel, llmProvider, defaultModels, governor, auditLog,
 *               sandboxManager, terminalManager, backgroundTasks, pluginRegistry
 *   workflows — listWorkflows, findWorkflow, getWorkflowEntry, saveWorkflow, renameWorkflow, updateMetadata, remove
 *   runs      — saveExecution, getExecutions, getExecutor, runnerFor
 *   knowledge — isEmbeddingReady, initKnowledge
 */
object ServiceRegistry {

    // ── 저장소 (platform DB) ──
    /** 사용자/프로젝트/정책/설정 저장소 (quota·user 조회도 이 저장소) */
    @Volatile var platformStore: PlatformStore? = null
    /** 암호화 메타 저장소: DB/Bridge/Codex/OAuth 앱 설정, frontend base URL, 라이선스 키, device id (플랫폼 DB 또는 로컬 H2 파일, 언제나 설정) */
    lateinit var metaStore: MetaStore
    /** 워크플로우 저장소 — 있으면 워크플로우의 기준; 바뀌면 (다시 시작) 이전 저장소에서 읽은 항목과 실행 기록은 버린다 */
    @Volatile var workflowStore: WorkflowStore? = null
        set(value) { field = value; workflows.clear(); executions.clear() }
    @Volatile var credentialRepository: CredentialRepository? = null
    @Volatile var inletStore: InletStore? = null
    @Volatile var inletSenderMappingStore: InletSenderMappingStore? = null
    @Volatile var auditLog: AuditLog? = null

    // ── 실행 서비스 ──
    lateinit var governor: ConversationalGovernor
    lateinit var sessionManager: SessionManager
    @Volatile var inletManager: InletManager? = null
    /** 서버 레벨 LLM (시스템 LLM 설정이 없으면 null) */
    @Volatile var llmProvider: LlmProvider? = null
    /** 서버 LLM 의 3-Tier 모델 (primary / fast / micro) */
    lateinit var defaultModels: ModelTiers
    val sandboxManager: SandboxManager = SandboxManager.instance
    val terminalManager: TerminalManager = TerminalManager()
    val backgroundTasks: BackgroundTaskRunner = BackgroundTaskRunner()
    /** 적재된 플러그인 (inlet 채널, PLUGIN 단계) */
    val pluginRegistry: PluginRegistry = PluginRegistry()

    // ── Knowledge ──
    @Volatile var knowledgeService: KnowledgeService? = null
    @Volatile var documentIndexer: DocumentIndexer? = null
    /** 임베딩 모델 이름 (임베딩이 준비되지 않았으면 null) */
    @Volatile var embeddingModel: String? = null

    fun isEmbeddingReady(): Boolean = knowledgeService != null && embeddingModel != null

    fun initKnowledge(knowledge: KnowledgeService) {
        knowledgeService = knowledge
    }

    // ── 워크플로우 레지스트리 (id → entry, 실행 기록) ──
    private val workflows = ConcurrentHashMap<String, WorkflowEntry>()
    private val executions = ConcurrentHashMap<String, CopyOnWriteArrayList<ExecutionRecord>>()

    /**
     * Workflows visible in a project: entries of that project (or of none), PRIVATE ones only to
     * their owner. Both filters are skipped when null. Newest first. With a workflow store only
     * its rows count (the registry's entries add run counts to them).
     */
    fun listWorkflows(projectFilter: Long? = null, sinceUserId: Long? = null): List<WorkflowEntry> =
        (workflowStore?.listByProject(null, Int.MAX_VALUE)?.mapNotNull { r -> workflows[r.workflowId] ?: r.toEntry() }
            ?: workflows.values)
            .filter { projectFilter == null || it.projectId == null || it.projectId == projectFilter }
            .filter { sinceUserId == null || it.visibility != "PRIVATE" || it.ownerId == null || it.ownerId == sinceUserId }
            .sortedByDescending { it.createdAt }

    /**
     * id 로 조회; projectId 가 주어지면 다른 프로젝트의 워크플로우는 null.
     * 저장소가 있으면 저장소에 행이 있는 것만 (저장소에서 지워진 것은 레지스트리에서도 지운다).
     */
    fun findWorkflow(id: String, projectId: Long? = null): WorkflowEntry? {
        val store = workflowStore
        val entry = if (store == null) workflows[id] else {
            val record = store.findById(id) ?: run { workflows.remove(id); executions.remove(id); return null }
            workflows[id] ?: record.toEntry()?.also { workflows[it.id] = it }
        }
        return entry?.takeIf { projectId == null || it.projectId == null || it.projectId == projectId }
    }

    /** 이름으로 조회 (같은 이름이 여럿이면 최근에 수정된 것) */
    fun getWorkflowEntry(name: String): WorkflowEntry? {
        val store = workflowStore
            ?: return workflows.values.filter { it.workflow.name == name }.maxByOrNull { it.updatedAt ?: it.createdAt }
        return store.findByName(name)?.let { findWorkflow(it.workflowId) }
    }

    /** 등록 또는 교체 */
    fun saveWorkflow(entry: WorkflowEntry) {
        persist(entry)
        workflows[entry.id] = entry
    }

    /** 이름 변경 — 저장하는 워크플로우 JSON 에도 새 이름을 쓴다 (다시 시작할 때 그 JSON 에서 다시 만든다) */
    fun renameWorkflow(id: String, name: String): WorkflowEntry? =
        findWorkflow(id)?.let { e ->
            val renamed = e.workflow.copy(name = name)
            e.copy(workflow = renamed, workflowJson = HlwParser.toJson(renamed), updatedAt = Instant.now().toString()).also { saveWorkflow(it) }
        }

    fun updateMetadata(id: String, note: String?, color: String?): WorkflowEntry? =
        findWorkflow(id)?.let { e ->
            e.copy(note = note, color = color, updatedAt = Instant.now().toString()).also { saveWorkflow(it) }
        }

    /** 워크플로우와 그 실행 기록 삭제; 없으면 false */
    fun remove(id: String): Boolean {
        executions.remove(id)
        val stored = workflowStore?.delete(id) ?: false
        return workflows.remove(id) != null || stored
    }

    /** 레지스트리 항목을 워크플로우 저장소에 기록 (스케줄 등 저장소만의 필드는 그대로) */
    private fun persist(entry: WorkflowEntry) {
        val store = workflowStore ?: return
        val base = store.findById(entry.id) ?: WorkflowRecord(
            workflowId = entry.id, name = entry.workflow.name, workflowJson = entry.workflowJson,
            createdAt = runCatching { Instant.parse(entry.createdAt).toEpochMilli() }.getOrElse { System.currentTimeMillis() }
        )
        store.save(base.copy(
            name = entry.workflow.name, description = entry.workflow.description, workflowJson = entry.workflowJson,
            userId = entry.ownerId?.toString(), projectId = entry.projectId, visibility = entry.visibility,
            origin = entry.origin ?: base.origin, note = entry.note, color = entry.color,
            updatedAt = System.currentTimeMillis()
        ))
    }

    /** 저장소 레코드 → 레지스트리 항목 (JSON 을 파싱할 수 없으면 null) */
    private fun WorkflowRecord.toEntry(): WorkflowEntry? {
        val workflow = HlwParser.parseOrNull(workflowJson) ?: return null
        return WorkflowEntry(
            id = workflowId, workflow = workflow, workflowJson = workflowJson,
            createdAt = Instant.ofEpochMilli(createdAt).toString(), projectId = projectId,
            ownerId = userId?.toLongOrNull(), visibility = visibility, origin = origin,
            updatedAt = Instant.ofEpochMilli(updatedAt).toString(), note = note, color = color
        )
    }

    /** 실행 기록 추가 + 워크플로우의 lastRunAt/lastRunStatus/runCount 갱신 */
    fun saveExecution(record: ExecutionRecord) {
        executions.computeIfAbsent(record.workflowId) { CopyOnWriteArrayList() }.add(record)
        workflows.computeIfPresent(record.workflowId) { _, e ->
            e.copy(lastRunAt = record.startedAt, lastRunStatus = record.result.status.name, runCount = e.runCount + 1)
        }
    }

    fun getExecutions(workflowId: String): List<ExecutionRecord> =
        executions[workflowId]?.toList() ?: emptyList()

    // ── HLW Runner ──

    /** PLUGIN 단계를 적재된 플러그인으로 실행하는 Executor (POST /api/v2/pline/plugin-action 과 같은 길) */
    fun getExecutor(): Executor = PluginExecutor(pluginRegistry)

    /** 주어진 LLM 으로 실행하는 HLW Runner (PLUGIN 단계는 [getExecutor]) */
    fun runnerFor(provider: LlmProvider): HlwRunner? =
        HlwRunner(llmProvider = provider, model = provider.defaultModel, executor = getExecutor())

    /**
     * 사용자/프로젝트의 LLM 설정(LlmKeyResolver 우선순위)으로 Runner 구성,
     * 해결되지 않으면 서버 LLM; 둘 다 없으면 null.
     */
    fun runnerFor(userId: Long?, projectId: Long?): HlwRunner? {
        val store = platformStore
        val provider = store?.let { LlmKeyResolver.resolveConfig(projectId, userId, it) }
            ?.let { LlmKeyResolver.createProvider(it, userId = userId) }
            ?: llmProvider
            ?: return null
        return runnerFor(provider)
    }
}
