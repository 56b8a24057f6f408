package io.soltemex.server.registry

import io.soltemex.audit.AuditLog
import io.soltemex.execution.impl.ModelTiers
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.hlw.store.JdbcWorkflowStore
import io.soltemex.inlet.JdbcInletSenderMappingStore
import io.soltemex.inlet.JdbcInletStore
import io.soltemex.knowledge.DocumentIndexer
import io.soltemex.knowledge.KnowledgeService
import io.soltemex.knowledge.vector.InMemoryVectorStore
import io.soltemex.knowledge.vector.JdbcVectorStore
import io.soltemex.knowledge.embedding.EmbeddingProvider
import io.soltemex.knowledge.embedding.GeminiEmbedding
import io.soltemex.knowledge.embedding.OllamaEmbeddingProvider
import io.soltemex.memory.JdbcMemoryRepository
import io.soltemex.memory.MemoryManager
import io.soltemex.platform.credential.CredentialRepositoryImpl
import io.soltemex.platform.crypto.MetaStore
import io.soltemex.platform.store.JdbcPlatformStore
import io.soltemex.platform.store.KnowledgeStore
import io.soltemex.platform.store.SessionStore
import io.soltemex.server.config.Edition
import io.soltemex.server.config.HikariConnectionProvider
import io.soltemex.server.inlet.InletManager
import io.soltemex.server.schedule.BridgeHealthMonitor
import io.soltemex.server.schedule.Scheduler
import io.soltemex.server.schedule.Telemetry
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.service.ResolvedLlmConfig
import io.soltemex.server.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Path

/**
 * RegistryBootstrap — 서버 시작 시 [ServiceRegistry] 를 채우고 백그라운드 작업을 시작한다.
 *
 * Env (database settings):
 * - SOLTEMEX_PLATFORM_DB_URL: platform DB (jdbc:mysql://…); without it the local H2 file
 *   ~/.soltemex/db/soltemex.mv.db ([defaultH2Url]). The meta store is always on this DB; a
 *   DbConfig stored in it (PUT /system/db) is the DB of the stores from the next start on.
 * - SOLTEMEX_AUDIT_DB_URL: audit DB (default: the stores' DB)
 * - SOLTEMEX_DB_USER / SOLTEMEX_DB_PASSWORD
 * - SOLTEMEX_PLUGIN_DIR: plugin jar folder (optional; classpath plugins always load)
 *
 * The server LLM, embeddings and model tiers come from the system LLM config stored in the
 * platform DB ([applySystemLlmConfig], at start and again when the config is saved); without one
 * they stay null and the parts that need them are skipped.
 */
object RegistryBootstrap {

    fun start(
        url: String? = System.getenv("SOLTEMEX_PLATFORM_DB_URL"),
        user: String? = System.getenv("SOLTEMEX_DB_USER"),
        password: String? = System.getenv("SOLTEMEX_DB_PASSWORD")
    ) {
        stop()
        // 플랫폼 DB: SOLTEMEX_PLATFORM_DB_URL, 없으면 로컬 H2 파일 — meta store 는 언제나 이 DB
        val platformDb = if (url != null) HikariConnectionProvider(url, user, password) else HikariConnectionProvider(defaultH2Url())
        val meta = MetaStore(platformDb)
        ServiceRegistry.metaStore = meta
        // 저장된 DbConfig 가 있으면 저장소는 그 DB (H2 는 url 이 없으면 기본 파일)
        val db = meta.loadDbConfig()?.let { cfg ->
            HikariConnectionProvider(cfg.url?.takeIf { it.isNotBlank() } ?: defaultH2Url(), cfg.user, cfg.password)
        } ?: platformDb
        val auditDb = System.getenv("SOLTEMEX_AUDIT_DB_URL")?.let { HikariConnectionProvider(it, user, password) } ?: db

        // ── 저장소 ──
        Edition.initialize(meta)
        val platform = db?.let { JdbcPlatformStore(it) }
        ServiceRegistry.platformStore = platform
        ServiceRegistry.credentialRepository = db?.let { CredentialRepositoryImpl(it) }
        ServiceRegistry.inletStore = db?.let { JdbcInletStore(it) }
        ServiceRegistry.inletSenderMappingStore = db?.let { JdbcInletSenderMappingStore(it) }
        ServiceRegistry.workflowStore = db?.let { JdbcWorkflowStore(it) }
        ServiceRegistry.auditLog = auditDb?.let { AuditLog(it) }
        llmDb = db

        // ── Governor / 세션 (LLM 부품은 applySystemLlmConfig 가 채운다) ──
        val governor = ConversationalGovernor()
        ServiceRegistry.governor = governor
        val memory = db?.let { MemoryManager(JdbcMemoryRepository(it)) }
        episodeMemory = memory
        val sessions = SessionManager(governor, db?.let { SessionStore(it) }, ServiceRegistry.sandboxManager, memory)
        sessions.loadSessionIndex()
        ServiceRegistry.sessionManager = sessions

        // ── 플러그인 (classpath + SOLTEMEX_PLUGIN_DIR 의 jar) ──
        ServiceRegistry.pluginRegistry.loadFrom(System.getenv("SOLTEMEX_PLUGIN_DIR")?.let { File(it) })

        // ── 서버 LLM, Knowledge, Scheduler (시스템 LLM 설정; 설정을 저장할 때 다시 구성) ──
        val llmConfig = applySystemLlmConfig()
        println("[BOOT] DB: ${if (db != null) "platform" else "none"}, LLM: ${llmConfig?.provider ?: "none"} (${llmConfig?.source ?: "-"})")

        // ── 백그라운드 작업 ──
        val inlets = InletManager(
            sessions, governor, platform, ServiceRegistry.inletStore, ServiceRegistry.auditLog,
            ServiceRegistry.pluginRegistry, ServiceRegistry.inletSenderMappingStore
        )
        ServiceRegistry.inletManager = inlets
        inlets.startAll()

        val bridgeMonitor = meta?.let { BridgeHealthMonitor(it) }
        bridgeMonitor?.start()
        Telemetry.start()

        // 유휴 터미널 정리 (TerminalManager.IDLE_TIMEOUT_MS)
        val sweeper = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            while (isActive) {
                delay(60_000)
                ServiceRegistry.terminalManager.closeIdleTerminals()
            }
        }

        stopAction = {
            sweeper.cancel()
            scheduler?.stop()
            scheduler = null
            bridgeMonitor?.stop()
            inlets.stopAll()
            ServiceRegistry.terminalManager.closeAll()
            ServiceRegistry.backgroundTasks.shutdown()
            ServiceRegistry.auditLog?.close()
            if (auditDb !== db) auditDb?.close()
            db?.close()
            if (platformDb !== db) platformDb.close()
        }
        if (!shutdownHookAdded) {
            shutdownHookAdded = true
            Runtime.getRuntime().addShutdownHook(Thread { stop() })
        }
    }

    /** 백그라운드 작업을 멈추고 DB 연결 풀을 닫는다 (서버 종료 시, 다시 시작하기 전) */
    @Synchronized
    fun stop() {
        stopAction?.invoke()
        stopAction = null
    }

    private var stopAction: (() -> Unit)? = null
    private var shutdownHookAdded = false

    /** 플랫폼 DB 설정이 없을 때의 로컬 H2 파일 (~/.soltemex/db/soltemex.mv.db), 저장소의 MySQL DDL 이 도는 MySQL 모드 */
    private fun defaultH2Url(): String =
        "jdbc:h2:file:" + Path.of(System.getProperty("user.home"), ".soltemex", "db", "soltemex") + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE"

    /** start 가 연 platform DB (knowledge 벡터 저장소), episode memory, 실행 중인 scheduler — applySystemLlmConfig 가 쓴다 */
    private var llmDb: HikariConnectionProvider? = null
    private var episodeMemory: MemoryManager? = null
    private var scheduler: Scheduler? = null

    /**
     * 시스템 LLM 설정으로 서버 레벨 LLM 부품을 (다시) 구성한다 — [start] 에서, 그리고 설정을 저장할 때
     * (SystemLlmConfigRouteInstaller): llmProvider·defaultModels, knowledge (initKnowledgeService → initKnowledge),
     * document indexer, governor 의 planner·intent resolver·defaultProvider, scheduler (runner 를 만들 수
     * 있게 되면 시작). 해결된 설정을 돌려준다 (없으면 null).
     */
    @Synchronized
    fun applySystemLlmConfig(): ResolvedLlmConfig? {
        val platform = ServiceRegistry.platformStore
        val llmConfig: ResolvedLlmConfig? = try {
            platform?.let { LlmKeyResolver.resolveConfig(null, null, it) }
        } catch (e: Exception) {
            println("[BOOT] System LLM config unavailable: ${e.message}")
            null
        }
        val llm = llmConfig?.let { LlmKeyResolver.createProvider(it) }
        ServiceRegistry.llmProvider = llm
        ServiceRegistry.defaultModels = if (llm != null) {
            ModelTiers.withOllamaOffload(llmConfig?.provider, llm.defaultModel, llm)
        } else {
            ModelTiers.forProvider(null, "")
        }

        // ── Knowledge ──
        val embedding = llmConfig?.let { embeddingFor(it) }
        val knowledge = embedding?.let { KnowledgeService(it, llmDb?.let { d -> JdbcVectorStore(d) } ?: InMemoryVectorStore()) }
        if (knowledge != null) runBlocking { ServiceRegistry.initKnowledgeService(knowledge) } else ServiceRegistry.knowledgeService = null
        ServiceRegistry.embeddingModel = if (knowledge != null) llmConfig?.embeddingModel else null
        episodeMemory?.knowledgeBase = knowledge
        ServiceRegistry.documentIndexer = (platform as? KnowledgeStore)?.let { DocumentIndexer(it, llm, ServiceRegistry.defaultModels.micro.ifBlank { null }) }

        // ── Governor ──
        ServiceRegistry.governor.useLlm(llm)

        // ── Scheduler: runner 를 만들 수 있게 되면 시작, 이미 돌고 있으면 runner 만 바꾼다 ──
        val workflowStore = ServiceRegistry.workflowStore
        val runner = llm?.let { ServiceRegistry.runnerFor(it) }
        val running = scheduler
        when {
            workflowStore == null || runner == null -> { running?.stop(); scheduler = null }
            running != null -> running.useRunner(runner, llm)
            else -> scheduler = Scheduler(workflowStore, runner, llm).also { it.start() }
        }
        return llmConfig
    }

    /** 해결된 LLM 설정의 embedding 모델로 EmbeddingProvider 구성 (Gemini / Ollama 만) */
    private fun embeddingFor(config: ResolvedLlmConfig): EmbeddingProvider? {
        val model = config.embeddingModel?.takeIf { it.isNotBlank() } ?: return null
        return when (config.provider?.uppercase()) {
            // 설정 base URL 은 ".../v1beta" 까지 (GeminiProvider), GeminiEmbedding 은 그 앞까지
            "GEMINI", "GOOGLE" -> config.apiKey.takeIf { it.isNotBlank() }?.let {
                GeminiEmbedding(it, config.baseUrl?.trimEnd('/')?.removeSuffix("/v1beta") ?: GeminiEmbedding.DEFAULT_BASE_URL, model)
            }
            "OLLAMA" -> OllamaEmbeddingProvider.create(defaultModel = model)
            else -> null
        }
    }
}
