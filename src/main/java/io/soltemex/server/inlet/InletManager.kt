/*
 * Runs and tracks channel listeners for inlets and turns each inbound chat message into a governed
 * conversation turn. startAll loads active configs and builds listeners through the plugin
 * registry; each listener's callback reports events to handleInboundEvent. That method re-reads
 * the config, applies quota, user mapping and turn limits, and reuses one session per project,
 * channel and sender via sessionKeys. It then calls the governor and sends back a cleaned reply.
 * Both listener maps are concurrent because events can arrive on listener threads while start or
 * stop calls run.
 */
package io.soltemex.server.inlet

import io.soltemex.audit.AuditLog
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.inlet.BotProfile
import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.inlet.InletSenderMappingStore
import io.soltemex.inlet.InletStore
import io.soltemex.platform.store.PlatformStore
import io.soltemex.plugin.PluginKind
import io.soltemex.plugin.PluginRegistry
import io.soltemex.server.quota.QuotaChecker
import io.soltemex.server.session.SessionManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

/**
 * Inlet Manager
 *
 * Manages lifecycle of all inlet listeners.
 * Starts listeners on server boot from InletStore configs,
 * routes inbound events to Governor.chat(), and sends replies back via channel API.
 */
class InletManager(
    private val sessionManager: SessionManager,
    private val governor: ConversationalGovernor,
    private val userStore: PlatformStore?,
    private val inletStore: InletStore?,
    private val auditLogger: AuditLog?,
    private val pluginRegistry: PluginRegistry? = null,
    private val senderMappingStore: InletSenderMappingStore? = null
) {
    /** Active listeners keyed by inletId */
    private val listeners = ConcurrentHashMap<Long, InletListener>()

    /** Sender -> session mapping: "projectId:channelType:senderId" -> sessionId */
    private val sessionKeys = ConcurrentHashMap<String, String>()

    /**
     * Lenient decoder, so profile JSON with extra fields still parses into BotProfile.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Start all active inlet listeners from InletStore.
     */
    fun startAll() {
        // With no store nothing can start, and listeners stays empty.
        val store = inletStore ?: run {
            println("[INLET] InletStore not available — skipping")
            return
        }

        val configs = store.listActive()
        if (configs.isEmpty()) {
            println("[INLET] No active inlets configured")
            return
        }

        // Each config is started on its own, so one failing plugin does not keep the rest from
        // starting.
        for (config in configs) {
            try {
                startInlet(config)
            } catch (e: Exception) {
                println("[INLET] Failed to start inlet ${config.inletId} (${config.channelType}): ${e.message}")
            }
        }

        println("[INLET] Started ${listeners.size} inlet listener(s)")
    }

    /**
     * Stop all active listeners.
     */
    fun stopAll() {
        // Each stop blocks the caller until that listener finishes, and a failure is logged
        // without aborting the loop. The map is cleared afterwards even for listeners whose stop
        // threw.
        for ((inletId, listener) in listeners) {
            try {
                runBlocking {
                    listener.stop()
                }
                println("[INLET] Stopped inlet $inletId")
            } catch (e: Exception) {
                println("[INLET] Error stopping inlet $inletId: ${e.message}")
            }
        }
        listeners.clear()
    }

    /**
     * Any exception from createListener or start propagates to the caller; startAll is the one
     * that catches it.
     */
    fun startInlet(config: InletConfig) {
        val listener = createListener(config)
        if (listener == null) {
            println("[INLET] No INLET-kind plugin found for channelType='${config.channelType}'")
            return
        }

        runBlocking {
            listener.start()
        }

        // Registered only after start returns normally, so a listener that failed to start is
        // never tracked.
        listeners[config.inletId] = listener
        println("[INLET] Started: ${config.channelType} (inletId=${config.inletId}, projectId=${config.projectId})")
    }

    /**
     * Stop a single inlet by ID.
     */
    fun stopInlet(inletId: Long) {
        // remove runs before stop, so the inlet reads as not running even while stop is still
        // blocking.
        val listener = listeners.remove(inletId) ?: return
        runBlocking {
            listener.stop()
        }
        println("[INLET] Stopped inlet $inletId")
    }

    /**
     * Check if an inlet is running.
     */
    fun isInletRunning(inletId: Long): Boolean {
        // An id with no registered listener counts as not running.
        return listeners[inletId]?.isRunning ?: false
    }

    /**
     * Get a specific listener.
     */
    fun getListener(inletId: Long): InletListener? = listeners[inletId]

    /**
     * Handle an inbound event from a channel.
     */
    suspend fun handleInboundEvent(
        inletId: Long,
        event: InboundEvent,
        responseSender: InletResponseSender
    ) {
        // The config is looked up again on every event, so deactivating or editing an inlet in the
        // store applies to the next message without a restart.
        val config = inletStore?.findById(inletId) ?: run {
            println("[INLET] Config not found for inletId=$inletId")
            return
        }

        if (!config.isActive) return

        // Parse bot profile from config JSON
        val profile = try {
            json.decodeFromString<BotProfile>(config.botProfileJson)
        } catch (e: Exception) {
            // Malformed profile JSON falls back to the defaults and does not drop the message.
            BotProfile() // default profile
        }

        // Quota: project daily requests
        if (userStore != null && auditLogger != null) {
            // The quota is checked only when both the user store and the audit log are present;
            // otherwise requests are not limited.
            val reqQuota = QuotaChecker.checkProjectDailyRequests(
                config.projectId, userStore, auditLogger
            )
            if (!reqQuota.allowed) {
                responseSender.sendReply(event.replyTo,
                    "일일 요청 한도를 초과했습니다. 내일 다시 시도해주세요.")
                return
            }
        }

        // Case-insensitive, and any value other than OPERATOR, including unknown ones, becomes
        // VIEWER.
        val permission = when (profile.permissionLevel.uppercase()) {
            "OPERATOR" -> "OPERATOR"
            else -> "VIEWER"
        }

        // ── 자동 통합: InletSenderMapping 조회 ──
        // 매핑이 있으면 해당 soltemex user로, 없으면 config.targetUserId, config.createdByUserId 순으로 fallback
        val mapping = senderMappingStore?.findMapping(inletId, event.senderId)
        // Priority is explicit sender mapping, then the config's target user, then the inlet's
        // creator.
        val targetUserId = mapping?.targetUserId ?: config.targetUserId ?: config.createdByUserId

        if (targetUserId == null) {
            println("[INLET] inletId=$inletId sender=${event.senderId} → target user 미매핑 (reject for governance)")
            responseSender.sendReply(event.replyTo,
                "이 봇이 아직 사용자 권한에 매핑되지 않았습니다. 관리자에게 inlet 등록을 요청해 주세요.")
            return
        }

        // A missing user store or unknown user does not reject the event; only a user found and
        // marked inactive does.
        val targetUser = userStore?.findUser(targetUserId)
        if (targetUser != null && !targetUser.isActive) {
            println("[INLET] inletId=$inletId targetUserId=$targetUserId is inactive — reject")
            responseSender.sendReply(event.replyTo,
                "연결된 사용자 계정이 비활성화 상태입니다. 관리자에게 문의해 주세요.")
            return
        }
        val sessionOwner = "user:${targetUserId}"

        println("[INLET] inletId=$inletId sender=${event.senderId} → soltemex userId=$targetUserId (mapping=${if (mapping != null) "explicit" else "default"})")

        // Session key for this sender
        val sessionKey = "${config.projectId}:${event.channelType}:${event.senderId}"
        // computeIfAbsent is atomic per key, so two concurrent messages from one sender share one
        // session. Profile values are copied into metadata only when the session is first created;
        // later profile edits do not reach an existing session.
        val sessionId = sessionKeys.computeIfAbsent(sessionKey) {
            val session = sessionManager.createSession(
                ownerId = sessionOwner,
                role = permission,
                projectId = config.projectId
            )

            // System Prompt 주입
            val systemPrompt = profile.systemPrompt
            // The prompt is stored only when it has visible text, so null, empty or whitespace
            // leaves no key.
            if (!systemPrompt.isNullOrBlank()) {
                session.context.metadata.put("inletSystemPrompt", systemPrompt)
            }

            session.context.metadata.apply {
                put("inletId", inletId.toString())
                put("inletChannelType", event.channelType)
                put("inletLevel", profile.level)
                put("inletPermissionLevel", profile.permissionLevel)
                if (profile.allowedDomains.isNotEmpty()) put("inletAllowedDomains", profile.allowedDomains.joinToString(","))
                if (profile.allowedMethods.isNotEmpty()) put("inletAllowedMethods", profile.allowedMethods.joinToString(","))
            }
            session.sessionId
        }

        // Check maxTurns limit (user messages = messages/2)
        val session = governor.getSession(sessionId)
        // Turns are estimated as history size divided by 2. For example, with a history of 20 and
        // maxTurns 10, 20/2 = 10 ≥ 10, so the message is refused. A null session, meaning the
        // governor does not know the id, skips the check.
        if (session != null && (session.history.size / 2) >= profile.maxTurns) {
            responseSender.sendReply(event.replyTo,
                "대화 턴 제한(${profile.maxTurns}회)에 도달했습니다.")
            // Dropping the key means the sender's next message creates a fresh session through
            // computeIfAbsent.
            sessionKeys.remove(sessionKey)
            return
        }

        // ── Acknowledgment 처리 ──
        // 긴 요청에는 처리 전에 짧은 대기 메시지를 먼저 보낸다
        val isAck = isAcknowledgment(event.message)
        // The wait message is sent before the governor call, so the sender sees it while
        // processing runs.
        if (isAck) {
            responseSender.sendReply(event.replyTo, buildWaitMessage(event.message, event.senderName))
        }

        // Process through Governor
        try {
            val response = governor.chat(
                sessionId = sessionId,
                message = event.message,
                userId = sessionOwner,
                permissionLevel = permission
            )

            // An empty or whitespace-only governor reply is replaced with a fixed text, so the
            // channel never gets a blank message.
            val replyContent = response.message.ifBlank { "처리되었습니다." }
            // Response Sanitization: 사용자에게 내부 파이프라인 디테일 노출 방지
            val sanitizedReply = sanitizeResponse(replyContent)
            responseSender.sendReply(event.replyTo, sanitizedReply)

        } catch (e: Exception) {
            println("[INLET] Error processing message: ${e.message}")
            responseSender.sendReply(event.replyTo,
                "죄송합니다, 처리 중 문제가 발생했습니다. 잠시 후 다시 시도해주세요.")
        }
    }

    /**
     * 대기 메시지를 먼저 보낼지 판단한다.
     * 30자 이상이면서 "응", "네", "ok" 같은 단답이 아닌 메시지면 true.
     */
    private fun isAcknowledgment(message: String): Boolean {
        val normalized = message.trim().lowercase()
        // Every listed pattern is shorter than 30 characters. So after trimming, any message of 30
        // or more characters returns true, and any shorter one returns false.
        if (normalized.length < 30) return false
        val ackPatterns = listOf(
            "응", "네", "예", "ㅇㅇ", "ok", "yes", "아니", "no"
        )
        return normalized !in ackPatterns
    }

    /**
     * "네, 확인해 볼게요. 잠시만요..." 짧은 대기 메시지.
     */
    private fun buildWaitMessage(message: String, senderName: String): String {
        return "네, 확인해 볼게요. 잠시만요..."
    }

    /**
     * Response Sanitization.
     * 파이프라인의 디버그성 출력, API 스펙 JSON, 실행 오류 문구 등을 제거/치환한다.
     */
    private fun sanitizeResponse(text: String): String {
        var cleaned = text

        // 1) 파이프라인 디테일 (HLW Workflow → Node Details → Final Variables)
        val debugMarkers = listOf(
            "=== HLW Workflow:",
            "=== HLW Node Details",
            "=== Final Variables"
        )
        // Each marker cuts off everything from its first occurrence onward. The markers are
        // checked in list order on the text already cut.
        for (marker in debugMarkers) {
            val idx = cleaned.indexOf(marker)
            // idx > 0 skips a marker at position 0, so text that begins with a marker is kept
            // whole and never cut to empty here.
            if (idx > 0) cleaned = cleaned.substring(0, idx).trimEnd()
        }

        // 2) API 스펙 JSON 블록 제거
        cleaned = cleaned.replace(
            Regex("""\{[\s\S]*?"version"\s*:\s*"[^"]*"[\s\S]*?\n\}"""),
            ""
        ).trim()

        // 3) 에러 메시지 영문 기술 용어 일부 치환
        cleaned = cleaned.replace(
            Regex("""Executor failed: [^\n]+"""),
            "실행 중 오류가 발생했습니다"
        )

        // If removing content left nothing, the original unsanitized text is returned.
        return cleaned.ifBlank { text }
    }

    /**
     * Create the appropriate InletListener for the channel type,
     * resolved through the PluginRegistry.
     */
    private fun createListener(config: InletConfig): InletListener? {
        val registry = pluginRegistry ?: run {
            println("[INLET] PluginRegistry not available")
            return null
        }

        // Plugins are looked up by the lower-cased channel type, so the config's casing does not
        // matter.
        val pluginName = config.channelType.lowercase()
        val loadedPlugin = registry.get(pluginName) ?: run {
            println("[INLET] Plugin '${config.channelType}' not loaded")
            return null
        }

        // A loaded plugin that does not declare the INLET kind is refused, and startInlet then
        // logs and skips it.
        if (!loadedPlugin.plugin.kinds.contains(PluginKind.INLET)) {
            println("[INLET] Plugin '${config.channelType}' does not declare INLET kind (kinds=${loadedPlugin.plugin.kinds})")
            return null
        }

        // The callback binds this config's inletId, so events from the listener reach
        // handleInboundEvent with the right inlet. The config itself is read again there.
        return loadedPlugin.plugin.createInletListener(config) { event, sender ->
            handleInboundEvent(config.inletId, event, sender)
        }
    }
}
