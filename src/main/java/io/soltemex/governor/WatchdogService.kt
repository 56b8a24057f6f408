/*
 * Decides whether an LLM reply only promises future work, and if so watches the sandbox for new
 * files and pushes the user a completion or timeout notice. looksLikePromiseAsync asks an optional
 * classifier provider for a one-letter verdict. register launches one watcher coroutine per
 * session on a shared IO scope, whose SupervisorJob keeps one failing watcher from cancelling the
 * others. activeJobs and activeSince are keyed by session id and shared by register, cancel and
 * each watcher's own cleanup.
 */
package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.util.SandboxFileScanner
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [WATCHDOG] — LLM 응답 텍스트가 "약속 + 대기 요청"으로 보일 때,
 * 백그라운드에서 sandbox 의 새 파일을 일정 시간 동안 감지하고 사용자에게 push 알림.
 *
 * 활성 세션당 1개의 watcher coroutine 만 유지.
 */
class WatchdogService(
    private val sender: MessageSender,
    private val maxConcurrent: Int = 5,
    private val classifier: LlmProvider? = null,
    private val model: String? = null,
) {
    interface MessageSender {
        fun send(userId: String, sessionId: String, title: String, message: String)
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Maps a session id to its running watcher; an existing entry makes register skip a second
     * request for that session.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()
    private val activeSince = ConcurrentHashMap<String, Long>()

    companion object {
        /**
         * 외부 호출자는 [looksLikePromiseAsync] (LLM 분류) 사용.
         * 본 함수는 항상 false 를 반환한다.
         */
        @Deprecated(
            "Use instance method looksLikePromiseAsync (LLM 의미론 분류)",
            ReplaceWith("looksLikePromiseAsync(message)")
        )
        fun looksLikePromise(message: String): Boolean = false
    }

    /**
     * LLM 의미론 분류 — 응답 텍스트가 "약속 + 대기 요청" 패턴인지 판단.
     *
     * Fail-closed: 분류 provider 가 없거나 LLM 호출 실패 시 default false.
     */
    suspend fun looksLikePromiseAsync(text: String): Boolean {
        // Checked before the blank test and before any provider call, so long replies never cost
        // an LLM call; only the first 500 characters reach the prompt anyway.
        if (text.length > 1500) return false
        if (text.isBlank()) return false
        val provider = classifier ?: run {
            println("[WATCHDOG] no classifier provider — defaulting to false")
            return false
        }
        return try {
            val prompt = buildString {
                appendLine("다음 LLM 응답이 \"약속 + 대기 요청\" 패턴인지 의미론적으로 판단하라.")
                appendLine()
                appendLine("기준 (Y):")
                appendLine("- 사용자에게 \"잠시 기다려라/처리 중/곧 알려드림/지금부터 시작\" 같이 미래 작업 약속하는 환각 응답")
                appendLine("- 실제 결과 (표/숫자/파일명) 없이 자연어 의도 표명만")
                appendLine("- 어떤 언어든 (한국어/영어/일본어/중국어/유럽어 등) 동일 판정")
                appendLine()
                appendLine("기준 (N):")
                appendLine("- 실제 결과 (구체적 데이터/파일/숫자) 가 포함된 작업 완료 보고")
                appendLine("- 명확한 답변 (질문에 대한 정보 제공)")
                appendLine("- 단순 인사/대화")
                appendLine()
                appendLine("응답: \"${text.take(500)}\"")
                appendLine()
                append("답: Y 또는 N (한 글자만, 다른 말 금지)")
            }
            val request = LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = model ?: provider.defaultModel,
                maxTokens = 4
            )
            val response = provider.call(request)
            val reply = response.content.trim().uppercase()
            // The first character decides: " yes" trims and uppercases to "YES", giving Y and
            // true, while "n" or an empty reply gives false.
            reply.firstOrNull()?.toString() == "Y"
        } catch (e: Exception) {
            // Any exception from building the request or calling the provider yields false rather
            // than propagating.
            println("[WATCHDOG] LLM classify failed: ${e.message} — defaulting to false")
            false
        }
    }

    fun register(sessionId: String, userId: String, sinceMs: Long, promise: String) {
        if (activeJobs.containsKey(sessionId)) {
            println("[WATCHDOG] skip — already active for session=${sessionId.take(8)}")
            return
        }
        // circuit breaker — 전역 동시 watchdog 수 상한
        val size = activeJobs.size
        // With the default maxConcurrent of 5, the cap is 10 running watchers.
        if (size >= maxConcurrent * 2) {
            println("[WATCHDOG] skip — global active count $size exceeds cap")
            return
        }
        val job = scope.launch {
            try {
                watchFiles(sessionId, userId, sinceMs, promise)
            } catch (e: kotlinx.coroutines.CancellationException) {
                println("[WATCHDOG] cancelled for session=${sessionId.take(8)}")
                throw e
            } catch (e: Exception) {
                println("[WATCHDOG] error for session=${sessionId.take(8)}: ${e.message}")
            } finally {
                val self = coroutineContext[Job]
                // Removes the entry only if it still maps to this coroutine's own job, so a
                // watcher that finishes after cancel and a fresh register does not evict the newer
                // job.
                if (self != null && activeJobs.remove(sessionId, self)) {
                activeSince.remove(sessionId)
                }
            }
        }
        activeJobs[sessionId] = job
        activeSince[sessionId] = sinceMs
        println("[WATCHDOG] registered for session=${sessionId.take(8)} user=$userId, promise='${promise.take(60)}'")
    }

    fun cancel(sessionId: String) {
        // Removing the entry first lets a later register for the same session start at once, even
        // though the old job is only asked to cancel.
        val job = activeJobs.remove(sessionId) ?: return
        activeSince.remove(sessionId)
        job.cancel()
        println("[WATCHDOG] cancelled (new turn started) — session=${sessionId.take(8)}")
    }

    fun stop() {
        // Cancels every watcher through the shared scope; each watcher's finally block then tries
        // to clear its own map entries.
        scope.cancel()
        println("[WATCHDOG] stopped (${activeJobs.size} active jobs cancelled)")
    }

    private suspend fun watchFiles(sessionId: String, userId: String, sinceMs: Long, promise: String) {
        // 폴링 간격: 30s → 60s → 120s → 240s (총 ~7분)
        val intervals = longArrayOf(30_000, 60_000, 120_000, 240_000)
        // Each delay is followed by one scan, so the last scan runs 30 + 60 + 120 + 240 = 450
        // seconds after registration.
        for (i in intervals.indices) {
            delay(intervals[i])
            // Only sinceMs is passed, not the session or user, so any new sandbox file from that
            // time on ends this watch.
            val found = SandboxFileScanner.findRecentFiles(sinceMs)
            if (found.isNotEmpty()) {
                // At most eight names are listed, but the count shows found.size; the whole
                // message is cut to 400 characters when sent.
                val names = found.take(8).joinToString(", ") { f -> "${f.name}(${f.formatSize()})" }
                val msg = "약속하신 작업이 실제로 완료된 것을 감지했습니다. " +
                    "새 파일 ${found.size}개: $names"
                println("[WATCHDOG] DETECTED for session=${sessionId.take(8)}: ${found.size} new files")
                sender.send(userId, sessionId, "작업 완료 (자동 감지)", msg.take(400))
                // Returning after the first notice means a session gets at most one message,
                // either success or timeout.
                return
            }
            println("[WATCHDOG] poll #${i + 1} for session=${sessionId.take(8)}: no new files")
        }
        sender.send(
            userId,
            sessionId,
            "작업 미완료 (timeout)",
            "5분 내 약속한 작업의 흔적을 찾지 못했습니다. " +
                "soltemex 가 '${promise.take(80)}' 라고 응답했으나 실제 작업은 진행되지 않았을 수 있습니다."
        )
        println("[WATCHDOG] timeout for session=${sessionId.take(8)} — no new files in 5min")
    }
}
