package io.soltemex.governor

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import java.util.UUID

/**
 * 대화 세션 — 한 채팅방의 대화 이력, 요약, 실행 상태
 *
 * [ConversationalGovernor]가 세션 id로 보관하고, SessionManager가 소유자·샌드박스를 붙인다.
 */
class ConversationSession(
    val sessionId: String = UUID.randomUUID().toString(),
    var userId: Long? = null,
    var projectId: Long? = null
) {
    /** 대화 이력 (오래된 것부터) */
    val history: MutableList<ConversationMessage> = mutableListOf()

    /** 세션 요약 (summarize 후 채워짐) */
    var summary: String? = null

    /** 실행 상태 */
    val state: SessionState = SessionState()

    /** 세션 맥락 — 들어온 경로(inlet 등)가 남긴 설정 */
    val context: Context = Context()

    /** 샌드박스 컨텍스트 연결 */
    val swissKnife: SwissKnife = SwissKnife()

    /** 진행 중인 도구 턴의 LLM 메시지 (최근 대화, 사용자 요청, 도구 호출과 결과) — "/continue"가 이어 보낸다 */
    val toolTurn: MutableList<LlmMessage> = mutableListOf()

    /** 세션의 도구 실행기 (첫 도구 호출 때 만든다) */
    var tools: io.soltemex.governor.tools.ToolExecutor? = null

    /** 이번 턴의 LLM 사용량 — 채팅 경로가 턴 시작에 0으로 두고 턴의 audit 기록에 옮긴다 */
    var usage: io.soltemex.execution.impl.LlmUsage = io.soltemex.execution.impl.LlmUsage.ZERO

    /** 채팅에 첨부된 문서 저장소 (첫 첨부 때 만든다) */
    var documentStore: SessionDocStore? = null

    /** 마지막으로 해석한 의도/도메인 기록 */
    private var trace: ExecutionTrace = ExecutionTrace(sessionId)

    /** 세션이 만들어진 시각 (epoch ms) */
    val createdAt: Long = System.currentTimeMillis()

    @JvmName("assignProjectId")
    fun setProjectId(projectId: Long?) {
        this.projectId = projectId
    }

    fun trace(): ExecutionTrace = trace

    /** 새 의도를 기록한다 — 이전 기록은 버린다 */
    fun startTrace(intent: String?, domain: String?) {
        trace = ExecutionTrace(sessionId, intent = intent, domain = domain)
    }

    /** 세션 언어 (설정 전에는 null) */
    fun language(): String? = state.locale

    /** 현재 작업의 Draft */
    fun draftSpec(): DraftSpec? = state.currentEntry?.draftSpec

    /** 채팅 경로가 턴마다 붙이고 떼는 실행 훅 */
    private val executor = Executor()

    fun executor(): Executor = executor

    /**
     * 세션 메타데이터 (예: inletSystemPrompt — 이 세션 대화의 시스템 프롬프트)
     */
    class Context {
        val metadata: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    }

    /**
     * 세션 실행 훅 — 진행/상태/로그 수신자와 실행 중 사용자 입력은 [SessionState]에 보관한다.
     */
    inner class Executor {
        /** 워크플로를 python 모드로 실행하는가 (턴마다 다시 정한다) */
        var pythonModeEnabled: Boolean = false
            private set

        /** 이 세션의 실행 모델 */
        var modelName: String? = null
            private set

        fun setPythonMode(enabled: Boolean) { pythonModeEnabled = enabled }
        fun setEventListener(listener: EventListener?) { state.listener = listener }
        fun setOnProgress(callback: ((ProgressEvent) -> Unit)?) { state.onProgress = callback }
        fun setOnStatus(callback: ((String) -> Unit)?) { state.onMessage = callback }
        fun setOnLog(callback: ((String, String) -> Unit)?) { state.onStatus = callback }
        fun setValueProvider(provider: ValueProvider?) { state.jwtDetector = provider }
        fun setModelTiers(tiers: io.soltemex.execution.impl.ModelTiers) { state.modelTiers = tiers }
        fun setModel(model: String?) { modelName = model }
    }

    /**
     * 세션의 SwissKnife(샌드박스 실행) 컨텍스트 — [SessionState.swissKnifeContext]에 보관한다.
     */
    inner class SwissKnife {
        val context: SwissKnifeContext? get() = state.swissKnifeContext

        fun attach(ctx: SwissKnifeContext) {
            state.swissKnifeContext = ctx
        }
    }
}
