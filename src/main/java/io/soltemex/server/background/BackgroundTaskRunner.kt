/*
 * Runs suspend work blocks on a background coroutine scope and tracks each as a BackgroundTask
 * keyed by taskId, allowing one RUNNING task per session. submit records the task, launches its
 * block with a progress listener that writes into the task, then sets the final status and time
 * and, on success or error, saves a localized notification. Cancellation through cancel or
 * shutdown ends a task as FAILED with a cancelled message. Finished tasks stay in the map, so
 * getTask and listBySession still return them.
 */
package io.soltemex.server.background

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * 백그라운드 태스크 실행기.
 * sessionId별로 동시 1개 RUNNING 제한.
 */
class BackgroundTaskRunner {
    /**
     * SupervisorJob keeps one task's failure from cancelling the other tasks in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Entries are never removed, so this map holds every submitted task, finished or not.
     */
    private val tasks = ConcurrentHashMap<String, BackgroundTask>()
    private val jobs = ConcurrentHashMap<String, Job>()

    /** 해당 sessionId에 RUNNING 태스크가 있는지 확인 */
    fun hasRunningTask(sessionId: String): Boolean =
        tasks.values.any { it.sessionId == sessionId && it.status == TaskStatus.RUNNING }

    /**
     * 태스크 제출.
     * 같은 sessionId에 이미 RUNNING 태스크가 있으면 거부.
     */
    @Synchronized
    fun submit(task: BackgroundTask, block: suspend (ProgressListener) -> String) {
        // Rejection is silent: the task is neither stored nor started, and the caller gets no
        // signal beyond the log line.
        val existing = tasks.values.find { it.sessionId == task.sessionId && it.status == TaskStatus.RUNNING }
        if (existing != null) {
            println("[BG-TASK] BLOCKED duplicate: ${task.taskId.take(8)} — already running ${existing.taskId.take(8)} (${existing.type}) for session ${task.sessionId.take(8)}")
            return
        }

        tasks[task.taskId] = task
        // Set before launching so a concurrent submit for the same session, which waits on the
        // lock, sees it as RUNNING.
        task.status = TaskStatus.RUNNING

        val job = scope.launch {
            try {
                val listener = ProgressListener { pct, detail ->
                    task.progress = pct
                    task.progressDetail = detail
                }
                val result = block(listener)
                task.status = TaskStatus.COMPLETED
                task.resultMessage = result
                task.completedAt = System.currentTimeMillis()
                task.progress = 100

                // A null locale or one not starting with "ko" gives English text.
                val isKo = task.locale?.startsWith("ko") == true
                NotificationStore.save(Notification(
                    userId = task.userId,
                    sessionId = task.sessionId,
                    type = "TASK_COMPLETE",
                    title = if (isKo) "작업 완료" else "Task complete",
                    message = result.take(200),
                    taskId = task.taskId
                ))
                println("[BG-TASK] Completed: ${task.taskId.take(8)} (${task.type}) — ${System.currentTimeMillis() - task.createdAt}ms")
            } catch (e: CancellationException) {
                task.status = TaskStatus.FAILED
                val isKo = task.locale?.startsWith("ko") == true
                task.error = if (isKo) "취소됨" else "Cancelled"
                task.completedAt = System.currentTimeMillis()
                throw e
            } catch (e: Exception) {
                task.status = TaskStatus.FAILED
                task.error = e.message
                task.completedAt = System.currentTimeMillis()

                val isKo = task.locale?.startsWith("ko") == true
                NotificationStore.save(Notification(
                    userId = task.userId,
                    sessionId = task.sessionId,
                    type = "TASK_FAILED",
                    title = if (isKo) "작업 실패" else "Task failed",
                    message = if (isKo) "오류: ${e.message?.take(200)}" else "Error: ${e.message?.take(200)}",
                    taskId = task.taskId
                ))
                println("[BG-TASK] Failed: ${task.taskId.take(8)} (${task.type}) — ${e.message}")
            }
        }
        // Covers a job cancelled before its body starts, for example after shutdown, when neither
        // catch runs and the status would stay RUNNING.
        job.invokeOnCompletion {
            if (task.status == TaskStatus.RUNNING) {
                task.status = TaskStatus.FAILED
                val isKo = task.locale?.startsWith("ko") == true
                task.error = if (isKo) "취소됨" else "Cancelled"
                task.completedAt = System.currentTimeMillis()
            }
        }
        jobs[task.taskId] = job
        println("[BG-TASK] Submitted: ${task.taskId.take(8)} (${task.type}) for session ${task.sessionId.take(8)}")
    }

    fun getTask(taskId: String): BackgroundTask? = tasks[taskId]

    fun listBySession(sessionId: String): List<BackgroundTask> =
        tasks.values.filter { it.sessionId == sessionId }.sortedByDescending { it.createdAt }

    /**
     * Returns true for any known taskId, even if that task has already finished; false only when
     * the id was never stored.
     */
    fun cancel(taskId: String): Boolean {
        val job = jobs[taskId] ?: return false
        job.cancel()
        return true
    }

    fun shutdown() {
        // Cancels every running task; any later submit launches into the cancelled scope and ends
        // as FAILED through the completion handler.
        scope.cancel()
        println("[BG-TASK] Runner stopped")
    }
}
