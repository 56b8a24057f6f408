package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.governor.TaskSlot
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.dto.session.SessionResponse
import io.soltemex.server.dto.session.TaskSummaryDto
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.service.ResolvedLlmConfig
import io.soltemex.server.session.Session2
import java.util.concurrent.ConcurrentHashMap

/** resolveService 결과 TTL 캐시 (30초) */
private val SERVICE_CACHE = ConcurrentHashMap<Long, PoolEntry>()
private const val SERVICE_CACHE_TTL_MS = 30_000L

val lastAccessTimes = ConcurrentHashMap<String, Long>()
private const val ACCESS_TTL_MS = 30_000L

// ── MIME 매핑 ──

/** MIME 타입 → 파일 확장자 매핑 */
private val MIME_TO_EXT = mapOf(
    "text/plain" to "txt",
    "text/markdown" to "md",
    "text/csv" to "csv",
    "text/html" to "html",
    "text/xml" to "xml",
    "application/xml" to "xml",
    "application/json" to "json",
    "application/yaml" to "yaml",
    "text/yaml" to "yaml",
    "text/x-yaml" to "yaml",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation" to "pptx",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
    "application/vnd.hancom.hwp" to "hwp",
    "application/x-hwp" to "hwp",
    "application/haansofthwp" to "hwp",
    "application/x-hwpx" to "hwpx",
    "application/vnd.hancom.hwpx" to "hwpx",
    "text/tab-separated-values" to "tsv",
    "application/epub+zip" to "epub"
)

fun mimeExtension(mime: String): String =
    MIME_TO_EXT[mime] ?: mime.substringAfterLast('/').take(8)

// ── 공통 헬퍼 ──

/** TTL 캐시를 통한 LLM 설정 해소 (실패 시 null) */
fun resolveService(userId: Long?, store: PlatformStore): ResolvedLlmConfig? {
    val id = userId ?: 0L
    val now = System.currentTimeMillis()
    val cached = SERVICE_CACHE[id]
    if (cached != null && now - cached.timestamp < SERVICE_CACHE_TTL_MS) {
        return cached.value
    }
    val resolved = try {
        LlmKeyResolver.resolveConfig(null, userId, store)
    } catch (_: Exception) {
        null
    }
    SERVICE_CACHE[id] = PoolEntry(resolved, now)
    return resolved
}

/** Session2 → SessionResponse 변환 */
fun Session2.toSessionResponse(): SessionResponse = SessionResponse(
    id = id,
    title = title,
    model = model,
    messageCount = messageCount,
    status = status,
    createdAt = createdAt,
    updatedAt = updatedAt,
    projectId = projectId
)

/** TaskSlot → TaskSummaryDto 변환 */
fun TaskSlot.toTaskSummary(): TaskSummaryDto {
    val draft = draftSpec
    return TaskSummaryDto(
        id = id,
        label = label,
        status = status.name,
        taskType = draft.taskType?.name,
        taskTypeDisplayName = draft.taskType?.displayName,
        targetPath = draft.targetPath,
        hasTargetPath = draft.isComplete,
        isRisky = draft.isRisky,
        filledSlots = draft.filledSlots.size,
        totalSlots = draft.requiredSlots.size,
        historySize = context.history.size,
        createdAt = createdAt,
        slotValues = context.slotValues.toMap()
    )
}

// ── 라우트 등록 ──
fun Route.registerRoutes() {
    route("/sessions") {
        sessionRoutes()
    }
}
