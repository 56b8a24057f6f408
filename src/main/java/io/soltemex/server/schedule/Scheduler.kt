/*
 * Runs stored workflows on a cron schedule and can raise a notification after each run. A
 * coroutine loop polls the workflow store once per interval and compares each enabled record's
 * five-field cron expression with the current UTC minute. Each match is launched as its own run on
 * the shared scope. A run parses the workflow, builds service profiles from stored credentials and
 * executes it through the current runner. It then saves an execution record, refreshes the stored
 * record, writes an audit event, may switch the schedule off and may notify a user. The runner,
 * the notification LLM and the per-workflow last-fired minute are shared by the poll loop and
 * every run; `useRunner` may swap the first two at any time.
 */
package io.soltemex.server.schedule

import io.soltemex.audit.AuditAction
import io.soltemex.audit.AuditEventFactory
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.ServiceCredentials
import io.soltemex.governor.ServiceProfile
import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.runner.HlwExecutionResult
import io.soltemex.hlw.runner.HlwRunner
import io.soltemex.hlw.store.WorkflowRecord
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.server.background.Notification
import io.soltemex.server.background.NotificationStore
import io.soltemex.server.registry.ExecutionRecord
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class Scheduler(
    private val scheduleStore: WorkflowStore,
    @Volatile private var hlwRunner: HlwRunner,
    /** 알림 조건 판단용 LLM (null이면 결과 유무와 상태로 판단) */
    @Volatile private var llmProvider: LlmProvider? = null,
    private val pollIntervalSeconds: Long = 60
) {
    private var loopJob: Job? = null
    /**
     * Because of the `SupervisorJob`, a failing launched run does not cancel the poll loop or the
     * other runs on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // 분 중복 방지 (한 분 내 다중 트리거 방지)
    private val lastFiredMinute = ConcurrentHashMap<String, String>()

    fun start() {
        // `start` keeps the loop's `Job` in `loopJob` so that `stop` can cancel it.
        loopJob = scope.launch {
            println("[SCHEDULER] Started (poll interval: ${pollIntervalSeconds}s)")
            while (isActive) {
                try {
                    pollOnce()
                } catch (e: CancellationException) {
                    // Coroutine cancellation on the JVM arrives as this exception type, so it is
                    // rethrown to end the loop instead of being logged as a poll error.
                    throw e
                } catch (e: Exception) {
                    println("[SCHEDULER] Poll error: ${e.message}")
                }
                // The delay lines the next poll up with a wall-clock multiple of the interval:
                // with 60 s and a clock at 45,300 ms past the minute, it waits 14,700 ms and wakes
                // on the next minute boundary.
                val intervalMs = pollIntervalSeconds * 1000
                delay(intervalMs - System.currentTimeMillis() % intervalMs)
            }
        }
    }

    fun stop() {
        // Only the poll loop is cancelled here; runs that are already launched on `scope` keep
        // going until they finish.
        loopJob?.cancel()
        println("[SCHEDULER] Stopped")
    }

    /** 시스템 LLM 설정을 저장하면 이후 실행의 runner 와 알림 판단 LLM 을 바꾼다 (분 중복 방지 기록은 그대로) */
    fun useRunner(runner: HlwRunner, llm: LlmProvider?) {
        // Only runs that start after this swap use the new runner and LLM; runs already in
        // progress keep the instances they captured.
        hlwRunner = runner
        llmProvider = llm
    }

    private suspend fun pollOnce() {
        // The store is asked with a null project and a limit of 1000, and only records that have
        // scheduling enabled and a non-blank cron are kept.
        val schedules = scheduleStore.listByProject(null, 1000)
            .filter { it.scheduleEnabled && !it.cronExpression.isNullOrBlank() }

        if (schedules.isEmpty()) return

        // 현재 시간 (UTC)
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        // The minute key is zero-padded year-month-day hour:minute in UTC, for example month 3
        // becomes "03". Two polls in the same minute therefore produce the same string.
        val currentMinute = "${now.year}-${pad2(now.monthValue)}-${pad2(now.dayOfMonth)} ${pad2(now.hour)}:${pad2(now.minute)}"

        for (schedule in schedules) {
            val cron = schedule.cronExpression ?: continue
            val lastMin = lastFiredMinute[schedule.workflowId]
            // A poll can land twice in one minute, for example when the interval is under 60 s.
            // This check stops a second trigger for that minute.
            if (lastMin == currentMinute) continue // 이미 이 분에 발화됨

            if (matchesCron(cron, now)) {
                // The minute is recorded before the run is launched. A poll later in the same
                // minute then skips the workflow even while its run is still in progress.
                lastFiredMinute[schedule.workflowId] = currentMinute
                println("[SCHEDULER] Triggering: ${schedule.name} (${schedule.workflowId.take(8)}) — cron=$cron")
                // Each run is launched on its own so that a slow workflow does not hold up
                // polling; its failures are caught and logged here.
                scope.launch {
                    try {
                        runSchedule(schedule)
                    } catch (e: Exception) {
                        println("[SCHEDULER] Execution failed: ${schedule.name} — ${e.message}")
                    }
                }
            }
        }
    }

    private suspend fun runSchedule(record: WorkflowRecord) {
        // A parse failure throws out of this method into the launcher's catch, so no execution
        // record, audit entry or notification is produced.
        val workflow = HlwParser.parse(record.workflowJson)

        // credential 기반 서비스 프로파일 구성
        val profiles = mutableMapOf<String, ServiceProfile>()
        // A failure while building profiles is only logged. Execution then goes ahead with
        // whatever profiles were collected before the failure.
        try {
            val credRepo = ServiceRegistry.credentialRepository
            // The credential lookup needs a numeric user id. A missing or non-numeric `userId`
            // leaves the profile map empty.
            val credUserId = record.userId?.toLongOrNull()
            if (credRepo != null && credUserId != null) {
                val infos = credRepo.list(credUserId, record.projectId)
                for (info in infos) {
                    val d = credRepo.loadData(info.id) ?: continue
                    // Profiles are keyed by the lowercased service name. Blank names are skipped,
                    // and a later credential with the same name replaces an earlier one.
                    val domain = info.serviceName.takeIf { it.isNotBlank() }?.lowercase() ?: continue
                    // The base URL comes from "baseUrl", falls back to "host", and is empty if
                    // neither key is present.
                    val host = d["baseUrl"] ?: d["host"] ?: ""
                    val authEp = d["authEndpoint"] ?: "/api/auth/login"
                    profiles[domain] = ServiceProfile(
                        domain = domain,
                        baseUrl = host,
                        authEndpoint = authEp,
                        credentials = ServiceCredentials(
                            username = d["username"] ?: "",
                            password = d["password"] ?: "",
                            role = d["role"]
                        )
                    )
                }
            }
        } catch (e: Exception) {
            println("[SCHEDULER] ServiceProfile build failed: ${e.message}")
        }

        // HLW 실행
        val startedAt = Instant.now().toString()
        // Scheduled runs execute with the fixed role OPERATOR and fall back to the requester
        // "scheduler" when the record has no user.
        val result = hlwRunner.execute(
            workflow = workflow,
            requesterId = record.userId ?: "scheduler",
            requesterRole = "OPERATOR",
            serviceProfiles = profiles,
            // 스케줄 실행은 단계 이벤트 처리 불필요 (no-op)
            onStep = { }
        )

        // 실행 기록 등록
        val execId = UUID.randomUUID().toString()
        // The execution record is saved whatever the result status, under a fresh random id.
        ServiceRegistry.saveExecution(ExecutionRecord(execId, record.workflowId, result, startedAt, record.projectId))

        // lastRunAt 갱신
        var latest = record.copy(lastScheduledRun = System.currentTimeMillis(), updatedAt = System.currentTimeMillis())
        // `latest` carries the new run time forward, so the deactivation and notification saves
        // that follow keep it.
        scheduleStore.save(latest)

        // 감사 로깅 (스케줄 실행 이력 추적)
        try {
            // Audit logging is optional, and an error in it is logged without stopping the run.
            val auditLog = ServiceRegistry.auditLog
            if (auditLog != null) {
                auditLog.record(AuditEventFactory.create(
                    result = result,
                    workflow = workflow,
                    action = AuditAction.DIRECT_HLW_API,
                    userId = record.userId ?: "scheduler",
                    userRole = "OPERATOR",
                    channel = "SCHEDULED_HLW",
                    projectId = record.projectId
                ))
            }
        } catch (e: Exception) {
            println("[SCHEDULER] Audit failed: ${e.message}")
        }

        println("[SCHEDULER] Completed: ${record.name} — ${result.status} (${result.totalDurationMs}ms)")

        // 모든 ACT 노드가 PERMISSION_DENIED → credential 부재 추정, 자동 비활성화
        try {
            // A node counts as denied when its error message, or else its output text, contains
            // PERMISSION_DENIED in any case. With two ACT nodes and only one denied, the schedule
            // stays on; with no ACT nodes it also stays on.
            val actNodes = result.nodeRecords.filter { it.nodeType == HlwNodeType.ACT }
            val allDenied = actNodes.isNotEmpty() && actNodes.all {
                val err = it.errorMessage ?: it.output?.toString() ?: ""
                err.contains("PERMISSION_DENIED", ignoreCase = true)
            }
            if (allDenied) {
                println("[SCHEDULER] Auto-deactivating schedule for '${record.name}' (${record.workflowId.take(8)}): all ACT nodes PERMISSION_DENIED — credential 부재 추정")
                latest = latest.copy(scheduleEnabled = false, updatedAt = System.currentTimeMillis())
                scheduleStore.save(latest)
            }
        } catch (e: Exception) {
            println("[SCHEDULER] Auto-deactivate check failed: ${e.message}")
        }

        // 알림 — 조건 판단 → Notification 저장
        if (record.notifyOnCondition && record.notifyUserId != null) {
            // `latest` is passed on so that the notification's own save keeps any deactivation
            // made just above.
            notifyResult(latest, result)
        }
    }

    /**
     * 스케줄 실행 결과의 조건을 판단한 후 NotificationStore에 저장
     */
    private suspend fun notifyResult(record: WorkflowRecord, result: HlwExecutionResult) {
        val notifyUserId = record.notifyUserId ?: return
        val condition = record.notifyCondition // null이면 조건 없이 항상 알림

        // Only the last node's output is judged. It is cut to 2000 characters plus "..." before it
        // goes into the prompt.
        val lastNodeOutput = result.nodeRecords.lastOrNull()?.output?.toString() ?: ""
        val outputTruncated = if (lastNodeOutput.length > 2000) lastNodeOutput.take(2000) + "..." else lastNodeOutput

        // 조건 판단 (null = 무조건 알림, 아니면 LLM 판단)
        val llmProvider = llmProvider
        // A blank or null condition always notifies. With an LLM, the reply decides. Without one,
        // the run notifies only when there is output and the status is not FAILED.
        val shouldNotify = when {
            condition.isNullOrBlank() -> true // 조건 없으면 항상 알림
            llmProvider != null -> {
                try {
                    val prompt = buildString {
                        appendLine("워크플로우 실행 결과를 보고 조건이 충족되었는지 판단하라.")
                        appendLine()
                        appendLine("## 조건")
                        appendLine(condition)
                        appendLine()
                        appendLine("## 실행 결과")
                        appendLine("상태: ${result.status}")
                        appendLine("내용: $outputTruncated")
                        appendLine()
                        appendLine("조건이 충족되면 YES, 아니면 NO만 답하라.")
                    }
                    // The reply is capped at 10 tokens and 30 s. It counts as YES when its
                    // trimmed, uppercased text starts with YES, so "yes, met" notifies and "NO"
                    // does not.
                    val response = llmProvider.call(LlmRequest(
                        action = LlmAction.COMPLETE,
                        prompt = prompt,
                        model = llmProvider.defaultModel,
                        maxTokens = 10,
                        timeoutMs = 30_000L
                    ))
                    response.content.trim().uppercase().startsWith("YES")
                } catch (e: Exception) {
                    println("[SCHEDULER-NOTIFY] LLM condition eval failed: ${e.message}")
                    // When the LLM call fails, the condition counts as met, so the failure leads
                    // to a notification rather than silence.
                    true // 판단 실패 시 안전하게 알림
                }
            }
            else -> {
                // LLM 없으면 결과가 있고 실패가 아닐 때 알림
                outputTruncated.isNotBlank() && result.status.name != "FAILED"
            }
        }

        if (shouldNotify) {
            // 알림 throttle — 1분 내 동일 워크플로우 중복 알림 방지
            val recentNotif = record.lastNotifiedAt ?: 0L
            val throttleMs = 60_000L // 1분
            // The throttle reads `lastNotifiedAt` from the record snapshot taken at poll time. If
            // that value is 30 s old, the alert is skipped; if it is absent, the age counts from
            // zero and the alert is sent.
            if (System.currentTimeMillis() - recentNotif < throttleMs) {
                println("[SCHEDULER-NOTIFY] Skipped (throttled): ${record.name}")
                return
            }

            // The message quotes the condition when there is one and includes only the first 200
            // characters of the truncated output.
            NotificationStore.save(Notification(
                userId = notifyUserId,
                sessionId = record.sessionId,
                type = "MONITORING_ALERT",
                title = "모니터링 알림: ${record.name}",
                message = if (condition != null) {
                    "조건 [$condition]이 충족되었습니다.\n\n결과: ${outputTruncated.take(200)}"
                } else {
                    "워크플로우 실행 완료.\n\n결과: ${outputTruncated.take(200)}"
                }
            ))
            // lastNotifiedAt 저장
            scheduleStore.save(record.copy(lastNotifiedAt = System.currentTimeMillis(), updatedAt = System.currentTimeMillis()))
            println("[SCHEDULER-NOTIFY] Sent: ${record.name} → user=$notifyUserId")
        } else {
            println("[SCHEDULER-NOTIFY] Condition not met: ${record.name}")
        }
    }

    // === Simple Cron Matcher (5-field: min hour dom mon dow) ===

    companion object {
        /**
         * The expression is split on whitespace and must have exactly five fields, or nothing
         * matches. All five fields must match, day-of-month and day-of-week included. `DayOfWeek`
         * runs from 1 (Monday) to 7 (Sunday), so `% 7` maps Sunday to 0.
         */
        fun matchesCron(cron: String, now: ZonedDateTime): Boolean {
            val parts = cron.trim().split(Regex("\\s+"))
            if (parts.size != 5) return false

            val minute = now.minute
            val hour = now.hour
            val dayOfMonth = now.dayOfMonth
            val month = now.monthValue
            val dayOfWeek = now.dayOfWeek.value % 7 // SUN=0, MON=1, ..., SAT=6

            return matchesField(parts[0], minute, 0..59) &&
                    matchesField(parts[1], hour, 0..23) &&
                    matchesField(parts[2], dayOfMonth, 1..31) &&
                    matchesField(parts[3], month, 1..12) &&
                    matchesField(parts[4], dayOfWeek, 0..6)
        }

        private fun matchesField(pattern: String, value: Int, range: IntRange): Boolean {
            if (pattern == "*") return true

            return pattern.split(",").any { part ->
                when {
                    // step: */2, 5/10
                    part.contains("/") -> {
                        val (rangeStr, stepStr) = part.split("/")
                        val step = stepStr.toIntOrNull() ?: return@any false
                        val start = if (rangeStr == "*") range.first else rangeStr.toIntOrNull() ?: return@any false
                        (value - start) >= 0 && (value - start) % step == 0
                    }
                    // range: 1-5
                    part.contains("-") -> {
                        val (startStr, endStr) = part.split("-")
                        val start = startStr.toIntOrNull() ?: return@any false
                        val end = endStr.toIntOrNull() ?: return@any false
                        value in start..end
                    }
                    // exact: 5
                    else -> part.toIntOrNull() == value
                }
            }
        }

        /**
         * `pad2` pads single digits with a leading zero so that minute keys compare as equal
         * strings.
         */
        private fun pad2(value: Int): String = value.toString().padStart(2, '0')
    }
}
