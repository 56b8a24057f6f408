/*
 * Tracks conversation sessions per owner in memory, mirrors each change to an optional session
 * repository, and ties each session to a governor session and a sandbox tool context.
 * createSession and restoreSession both build a SwissKnifeContext from the owner's sandbox home,
 * attach it to the session and register it under the session id; removeSession unregisters it and
 * releases the sandbox. At startup loadSessionIndex fills the owner index and metadata map from
 * the repository and parks each record in pendingSessions, so messages load only when findSession
 * first misses the governor. Message content is encrypted with CredentialCipher on save and
 * decrypted on load and restore.
 */
package io.soltemex.server.session

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.ConversationSession
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.memory.MemoryManager
import io.soltemex.platform.store.MessageRecord
import io.soltemex.platform.store.SessionRecord
import io.soltemex.platform.store.SessionRepository
import io.soltemex.sandbox.SandboxManager
import io.soltemex.sandbox.SwissKnifeContextRegistry
import io.soltemex.server.schedule.Telemetry
import io.soltemex.platform.credential.CredentialCipher
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/**
 * Session Manager — Multi-session lifecycle management
 *
 * 역할:
 *   - 소유자별 세션 인덱스 관리
 *   - 세션 생성 / 조회 / 삭제
 *   - 세션 → ConversationalGovernor 매핑
 */
class SessionManager(
    private val governor: ConversationalGovernor,
    private val sessionStore: SessionRepository? = null,
    private val sandboxManager: SandboxManager = SandboxManager.instance,
    private val episodeMemory: MemoryManager? = null
) {

    /** userId → [sessionId, ...] (소유자별 인덱스) */
    private val sessionIdsByOwner = ConcurrentHashMap<String, MutableSet<String>>()

    /** sessionId → 세션 메타데이터 */
    private val sessionsById = ConcurrentHashMap<String, SessionMetadata>()

    /** Restored session records pending full restore (lazy restore on findSession) */
    private val pendingSessions = ConcurrentHashMap<String, SessionRecord>()

    /**
     * 세션 생성 + 소유자 등록
     */
    fun createSession(ownerId: String, role: String = "OPERATOR", projectId: Long? = null): ConversationSession {
        // The governor assigns the session id, and every map key, store record and registry entry
        // below reuses it.
        val session = governor.newSession()
        val sessionId = session.sessionId
        session.setProjectId(projectId)
        // Three clock reads: an ISO-8601 UTC string for in-memory metadata, epoch millis for the
        // store, and local wall-clock text for the title, so they can differ by a few
        // milliseconds.
        val now = Instant.now().toString()
        val nowEpoch = System.currentTimeMillis()
        val locale = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

        // The "chat " prefix followed by a year is what setTitleFromMessage checks for ("chat 20")
        // to decide that the title is still the default and may be replaced.
        val defaultTitle = "chat $locale"

        // computeIfAbsent with a concurrent key set lets concurrent creates for the same owner add
        // to one shared set.
        sessionIdsByOwner
            .computeIfAbsent(ownerId) { ConcurrentHashMap.newKeySet() }
            .add(sessionId)

        sessionsById[sessionId] = SessionMetadata(
            sessionId = sessionId,
            userId = ownerId,
            createdAt = now,
            lastActiveAt = now,
            title = defaultTitle,
            role = role,
            projectId = projectId
        )

        // With no store, the session exists only in memory and is gone after a restart.
        sessionStore?.saveSession(SessionRecord(
            sessionId = sessionId, userId = ownerId, projectId = projectId,
            title = defaultTitle, role = role, createdAt = nowEpoch, lastActiveAt = nowEpoch
        ))

        // SwissKnife Context 주입 + Registry 등록
        val ukh = sandboxManager.getOrCreateUserHome(ownerId, sessionId, projectId)
        // The quota is converted from MB to bytes, for example 512 MB becomes 536,870,912 bytes.
        val swissKnifeCtx = SwissKnifeContext(
            workingDirectory = ukh.path,
            workingDir = ukh.path,
            maxDiskQuotaBytes = ukh.maxDiskMB * 1024 * 1024
        ).also { injectDbEnvironment(it) }
        // The same context object is attached to the session and registered by id, and
        // removeSession later unregisters it by that id.
        session.swissKnife.attach(swissKnifeCtx)
        SwissKnifeContextRegistry.register(sessionId, swissKnifeCtx)

        Telemetry.trackEvent("session_create", mapOf("sessionId" to sessionId, "role" to role))

        return session
    }

    /**
     * 세션 조회 (lazy restore 포함)
     * InMemory에 없으면 pendingSessions에서 복원 시도
     */
    fun findSession(sessionId: String): ConversationSession? {
        // A live governor session always wins, and pending records are consulted only on a miss.
        governor.getSession(sessionId)?.let { return it }

        // Lazy restore: pendingSessions에서 꺼내서 복원
        val record = pendingSessions.remove(sessionId) ?: return null
        return restoreSession(record)
    }

    /**
     * 세션 메타데이터 조회
     */
    fun getSession(sessionId: String): SessionMetadata? = sessionsById[sessionId]

    /**
     * 소유자의 세션 목록 조회
     * projectId로 필터링
     */
    fun listSessions(ownerId: String, projectId: Long? = null): List<SessionMetadata> {
        // Ids with no metadata entry are skipped, and a null projectId matches only sessions that
        // have no project.
        val ids = sessionIdsByOwner[ownerId] ?: return emptyList()
        return ids.mapNotNull { sessionsById[it] }.filter { it.projectId == projectId }
    }

    fun listSessionsByOwner(ownerId: String): List<SessionMetadata> {
        val ids = sessionIdsByOwner[ownerId] ?: return emptyList()
        return ids.mapNotNull { sessionsById[it] }
    }

    /**
     * 소유자 검증
     */
    fun isOwnedBy(ownerId: String, sessionId: String): Boolean {
        // An unknown session yields false because null never equals ownerId.
        return sessionsById[sessionId]?.userId == ownerId
    }

    /**
     * 제목 업데이트 (소유자 검증 포함)
     */
    fun setTitle(ownerId: String, sessionId: String, title: String): Boolean {
        // Unknown or foreign sessions return false without touching the store.
        val session = sessionsById[sessionId] ?: return false
        if (session.userId != ownerId) return false
        sessionsById[sessionId] = session.copy(title = title)
        sessionStore?.updateSessionTitle(sessionId, title)
        return true
    }

    /**
     * 모델 업데이트 (소유자 검증 포함)
     */
    fun setModel(ownerId: String, sessionId: String, model: String?): Boolean {
        val session = sessionsById[sessionId] ?: return false
        if (session.userId != ownerId) return false
        // The model value is kept in the color field, both in memory and in the store.
        sessionsById[sessionId] = session.copy(color = model)
        sessionStore?.updateSessionColor(sessionId, model)
        return true
    }

    /**
     * 활동 시간 갱신
     */
    fun touchSession(sessionId: String) {
        // Unknown ids are ignored; the memory string and the store millis come from the same
        // Instant.
        val session = sessionsById[sessionId] ?: return
        val now = Instant.now()
        sessionsById[sessionId] = session.copy(lastActiveAt = now.toString())
        sessionStore?.touchSession(sessionId, now.toEpochMilli())
    }

    /**
     * lastViewedAt을 현재 시각으로 갱신
     */
    fun markEnded(sessionId: String) {
        // Like touchSession, this is a no-op for unknown ids and writes one Instant in both forms.
        val session = sessionsById[sessionId] ?: return
        val now = Instant.now()
        sessionsById[sessionId] = session.copy(lastViewedAt = now.toString())
        sessionStore?.setLastViewedAt(sessionId, now.toEpochMilli())
    }

    /**
     * 메시지에서 세션 title 자동 설정.
     * title이 없거나 기본 title("chat yyyy-MM-...")인 경우만 교체.
     */
    fun setTitleFromMessage(sessionId: String, message: String) {
        val session = sessionsById[sessionId] ?: return
        // A title is replaced only when it is null or starts with "chat 20", which also catches
        // user titles that happen to begin that way.
        if (session.title != null && !session.title.startsWith("chat 20")) return
        val trimmed = message.replace('\n', ' ').trim()
        // Newlines become spaces before trimming; for example, a 45-character message becomes its
        // first 30 characters plus "...", 33 characters in all.
        val title = if (trimmed.length > 30) trimmed.substring(0, 30) + "..." else trimmed
        sessionsById[sessionId] = session.copy(title = title)
        sessionStore?.updateSessionTitle(sessionId, title)
    }

    /**
     * 세션 삭제
     * 삭제 전에 메모리를 추출한다
     */
    fun removeSession(ownerId: String, sessionId: String) {
        // Called for its side effect: it lazily restores a pending session so that extractMemory's
        // governor.getSession can find it.
        findSession(sessionId)
        // Must run before endSession, because extractMemory reads the session from the governor.
        extractMemory(sessionId)

        governor.endSession(sessionId)
        sessionIdsByOwner[ownerId]?.remove(sessionId)
        sessionsById.remove(sessionId)
        sessionStore?.deleteSession(sessionId)

        // SwissKnife Context 해제 + 샌드박스 정리
        SwissKnifeContextRegistry.unregister(sessionId)
        // deleteFiles = true also removes the session's sandbox files.
        sandboxManager.releaseSession(ownerId, sessionId, deleteFiles = true)
    }

    /**
     * 메모리 추출 (removeSession 시 호출)
     *
     * 에피소드 저장 후 governor 요약을 실행한다 (runBlocking으로 완료까지 대기).
     */
    private fun extractMemory(sessionId: String) {
        // Does nothing without a memory manager or a live governor session.
        val memory = episodeMemory ?: return
        val session = governor.getSession(sessionId) ?: return
        val title = sessionsById[sessionId]?.title

        // 에피소드 저장
        try {
            val episode = memory.saveSessionSummary(session, title)
            if (episode != null) {
                println("[MEMORY] Saved episode for session $sessionId: ${episode.title.take(50)}")
            }
        } catch (e: Exception) {
            // A failure here is only logged, so summarization below still runs.
            println("[MEMORY] Failed to persist session memory: ${e.message}")
        }

        // governor 요약 실행 (완료까지 블로킹)
        try {
            // runBlocking holds the calling thread, and therefore removeSession, until summarize
            // finishes.
            kotlinx.coroutines.runBlocking {
                governor.summarize(session)
            }
        } catch (e: Exception) {
            println("[MEMORY] Auto-extract failed for session $sessionId: ${e.message}")
        }
    }

    /**
     * 대화 히스토리 저장 (내용은 CredentialCipher로 암호화)
     */
    fun saveHistory(sessionId: String, messages: List<io.soltemex.governor.ConversationMessage>) {
        // An empty list writes nothing, and without a store the whole call does nothing.
        if (messages.isEmpty()) return
        sessionStore?.saveSessionMessages(
            sessionId,
            messages.map { MessageRecord(it.role.name, CredentialCipher.encrypt(it.content), it.timestamp) }
        )
    }

    /**
     * 저장된 대화 히스토리 (복호화, 오래된 것부터). 저장소가 없으면 빈 목록.
     */
    fun loadHistory(sessionId: String): List<MessageRecord> =
        sessionStore?.listSessionMessages(sessionId)?.map { it.copy(content = CredentialCipher.decrypt(it.content)) } ?: emptyList()

    /**
     * 서버 재시작 시 세션 인덱스 로드 (lazy restore)
     *
     * lazy restore 설계:
     *   - 시작 시: 메타데이터와 pendingSessions만 매핑 — 메시지 로딩 없음
     *   - 첫 접근 시: findSession()에서 pendingSessions → restoreSession() 호출
     */
    fun loadSessionIndex() {
        val store = sessionStore ?: return
        val sessions = store.listSessions()
        if (sessions.isEmpty()) return

        // Each record gets its own try, so one bad record is logged and the rest are still
        // indexed; a record that fails after the owner index add stays listed under its owner
        // without metadata.
        for (record in sessions) {
            try {
                sessionIdsByOwner
                    .computeIfAbsent(record.userId) { ConcurrentHashMap.newKeySet() }
                    .add(record.sessionId)

                // Epoch millis from the store become ISO-8601 strings to match what createSession
                // writes.
                sessionsById[record.sessionId] = SessionMetadata(
                    sessionId = record.sessionId,
                    userId = record.userId,
                    createdAt = Instant.ofEpochMilli(record.createdAt).toString(),
                    lastActiveAt = Instant.ofEpochMilli(record.lastActiveAt).toString(),
                    title = record.title,
                    role = record.role,
                    projectId = record.projectId,
                    lastViewedAt = record.lastViewedAt?.let { Instant.ofEpochMilli(it).toString() },
                    color = record.color
                )
                pendingSessions[record.sessionId] = record
            } catch (e: Exception) {
                println("[SESSION-RESTORE] Failed to index session ${record.sessionId}: ${e.message}")
            }
        }
        // The count is the number of records read, including any that failed to index.
        println("[SESSION-RESTORE] Indexed ${sessions.size} sessions (lazy — full restore on first access)")
    }

    /**
     * 개별 세션 복원 (findSession 첫 접근 시 호출)
     */
    private fun restoreSession(record: SessionRecord): ConversationSession? {
        val store = sessionStore ?: return null
        return try {
            // An unknown role name makes valueOf throw, which fails the whole restore and returns
            // null.
            val msgRecords = store.listSessionMessages(record.sessionId)
            val messages = msgRecords.map {
                io.soltemex.governor.ConversationMessage(
                    role = io.soltemex.governor.MessageRole.valueOf(it.role),
                    content = CredentialCipher.decrypt(it.content),
                    timestamp = it.timestamp
                )
            }
            // A userId that is not numeric is passed as null.
            val session = governor.restore(
                record.sessionId, record.projectId, record.userId.toLongOrNull(), messages, record.workflowState
            )

            // SwissKnife Context 재주입
            val ukh = sandboxManager.getOrCreateUserHome(record.userId, record.sessionId, record.projectId)
            val ctx = SwissKnifeContext(
                workingDirectory = ukh.path,
                workingDir = ukh.path,
                maxDiskQuotaBytes = ukh.maxDiskMB * 1024 * 1024
            ).also { injectDbEnvironment(it) }
            session.swissKnife.attach(ctx)
            SwissKnifeContextRegistry.register(record.sessionId, ctx)

            println("[SESSION-RESTORE] Lazy restored: ${record.sessionId} (${messages.size} messages)")
            session
        } catch (e: Exception) {
            println("[SESSION-RESTORE] Lazy restore failed for ${record.sessionId}: ${e.message}")
            null
        }
    }

    /**
     * SwissKnifeContext.env에 DB 접속 정보 주입
     *
     * - MYSQL_HOST: jdbc URL에서 파싱한 호스트
     * - MYSQL_TCP_PORT: jdbc URL에서 파싱한 포트
     *
     * 플랫폼 DB 유저/비밀번호(SOLTEMEX_DB_USER/PASSWORD)는 사용자 샌드박스에 넣지 않는다.
     */
    private fun injectDbEnvironment(ctx: SwissKnifeContext) {
        // The audit database URL is preferred, with the platform URL as the fallback.
        val auditUrl = System.getenv("SOLTEMEX_AUDIT_DB_URL") ?: System.getenv("SOLTEMEX_PLATFORM_DB_URL")
        if (auditUrl != null) {
            val m = Regex("://([^:/]+):(\\d+)/").find(auditUrl)
            if (m != null) {
                ctx.env["MYSQL_HOST"]     = m.groupValues[1]
                ctx.env["MYSQL_TCP_PORT"] = m.groupValues[2]
            }
        }
    }

}
