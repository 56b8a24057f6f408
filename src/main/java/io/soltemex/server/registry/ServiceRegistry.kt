package io.soltemex.server.registry

import io.soltemex.audit.AuditLog
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.ModelTiers
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.hlw.runner.HlwRunner2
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
 *   workflows — listWorkflows, findWorkflow, saveWorkflow, renameWorkflow, updateMetadata, remove
 *   runs      — saveExecution, getExecutions, runnerFor
 *   knowledge — isEmbeddingReady, initKnowledge
 */
object ServiceRegistry {

    // ── 저장소 (platform DB) ──
    /** 사용자/프로젝트/정책/설정 저장소 (quota·user 조회도 이 저장소) */
    @Volatile var platformStore: PlatformStore? = null
    /** 암호화 메타 저장소: DB/Bridge/Codex/OAuth 앱 설정, frontend base URL, 라이선스 키, device id (platform DB 가 있을 때만 설정) */
    lateinit var metaStore: MetaStore
    @Volatile var workflowStore: WorkflowStore? = null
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
     * their owner. Both filters are skipped when null. Newest first.
     */
    fun listWorkflows(projectFilter: Long? = null, sinceUserId: Long? = null): List<WorkflowEntry> =
        (workflowStore?.listByProject(null, Int.MAX_VALUE)?.mapNotNull { r -> workflows[r.workflowId] ?: r.toEntry() }
            ?.plus(workflows.values)?.distinctBy { it.id } ?: workflows.values)
            .filter { projectFilter == null || it.projectId == null || it.projectId == projectFilter }
            .filter { sinceUserId == null || it.visibility != "PRIVATE" || it.ownerId == null || it.ownerId == sinceUserId }
            .sortedByDescending { it.createdAt }

    /** id 로 조회; projectId 가 주어지면 다른 프로젝트의 워크플로우는 null */
    fun findWorkflow(id: String, projectId: Long? = null): WorkflowEntry? =
        (workflows[id] ?: workflowStore?.findById(id)?.toEntry()?.also { workflows[it.id] = it })
            ?.takeIf { projectId == null || it.projectId == null || it.projectId == projectId }

    /** 등록 또는 교체 */
    fun saveWorkflow(entry: WorkflowEntry) {
        workflows[entry.id] = entry
        persist(entry)
    }

    fun renameWorkflow(id: String, name: String): WorkflowEntry? =
        findWorkflow(id)?.let { e ->
            e.copy(workflow = e.workflow.copy(name = name), updatedAt = Instant.now().toString()).also { saveWorkflow(it) }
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

    /** 주어진 LLM 으로 실행하는 HLW Runner */
    fun runnerFor(provider: LlmProvider): HlwRunner2? =
        HlwRunner2(llmProvider = provider, model = provider.defaultModel)

    /**
     * 사용자/프로젝트의 LLM 설정(LlmKeyResolver 우선순위)으로 Runner 구성,
     * 해결되지 않으면 서버 LLM; 둘 다 없으면 null.
     */
    fun runnerFor(userId: Long?, projectId: Long?): HlwRunner2? {
        val store = platformStore
        val provider = store?.let { LlmKeyResolver.resolveConfig(projectId, userId, it) }
            ?.let { LlmKeyResolver.createProvider(it, userId = userId) }
            ?: llmProvider
            ?: return null
        return runnerFor(provider)
    }
}
