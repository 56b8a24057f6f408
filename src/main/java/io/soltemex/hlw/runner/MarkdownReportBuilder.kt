package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.model.HlwStatus
import io.soltemex.hlw.model.HlwWorkflow

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * MarkdownReportBuilder - Markdown 리포트 생성기
 *
 * HlwExecutionResult를 사람이 읽을 수 있는 Markdown 텍스트로 변환한다.
 * 2가지 공개 출력:
 *   - buildReport: 상세 리포트 (요약 + 데이터 결과 + 실행 결과 + 노드 상세)
 *   - buildNotification: 알림용 메시지 (인증 실패 안내, 완료 시 리포트, 그 외 null)
 *
 * 렌더링 규칙:
 *   - JsonPrimitive → 인라인 텍스트
 *   - JsonArray of Objects → 마크다운 테이블 (컬럼 = 합집합 키)
 *   - JsonArray of Primitives → 번호 매긴 리스트
 *   - JsonObject (평면) → 키-값 리스트 (중첩 객체 배열은 하위 섹션으로)
 *   - 테이블 15행 초과 → 10행만 표시하고 "... and N more" 힌트
 *   - 노드 실행 로그(✓/✗/○)는 항상 포함
 */
object MarkdownReportBuilder {

    /** 테이블 최대 행 수. 초과 시 잘라내고 전체 카운트 표시. */
    private const val TABLE_ROW_LIMIT = 15

    // ================================================================
    // 언어 선택
    // ================================================================

    /** 언어 코드가 영어인지 판단 (null이면 영어) */
    private fun isEnglish(lang: String?): Boolean {
        val lower = lang?.lowercase() ?: return true
        return lower.startsWith("en") || lower == "english"
    }

    /** 언어 코드를 정규화 (null 또는 알 수 없는 값이면 "en") */
    private fun normalizeLang(lang: String?): String {
        val lower = lang?.lowercase() ?: return "en"
        return when {
            lower.startsWith("ko") -> "ko"
            lower.startsWith("ja") -> "ja"
            // "zh-tw*" must be tested before the generic "zh" prefix. Only "zh-tw*" and exactly
            // "zh-hant" become zh-TW; every other zh value becomes zh-CN.
            lower.startsWith("zh-tw") || lower == "zh-hant" -> "zh-TW"
            lower.startsWith("zh") -> "zh-CN"
            lower.startsWith("es") -> "es"
            lower.startsWith("fr") -> "fr"
            lower.startsWith("de") -> "de"
            lower.startsWith("vi") -> "vi"
            lower.startsWith("id") -> "id"
            else -> "en"
        }
    }

    /** 언어에 맞는 문구 선택 (일본어 문구가 없으면 영어, 그 외 언어는 영어) */
    private fun pickLocalized(lang: String?, ko: String, en: String, ja: String? = null): String {
        // Only ko and ja have their own text. Every other normalized language, including zh-TW, es
        // and de, gets the English string.
        return when (normalizeLang(lang)) {
            "ko" -> ko
            "ja" -> ja ?: en
            else -> en
        }
    }

    // ================================================================
    // 요약 / 리포트 / 알림
    // ================================================================

    /**
     * 요약 헤더 생성.
     *
     * @param result 실행 결과
     * @param workflow 원본 워크플로우 (노드 메타데이터)
     * @param lang 리포트 언어 (null이면 영어)
     */
    private fun buildSummary(result: HlwExecutionResult, workflow: HlwWorkflow, lang: String? = null): String = buildString {
        // 헤더: 상태 아이콘 + 워크플로우명 + 핵심 수치
        val statusIcon = when (result.status) {
            RunStatus.COMPLETED -> "✅"
            // Early termination is shown with the same success icon as a full completion.
            RunStatus.ENDED_EARLY -> "✅"
            RunStatus.FAILED -> "❌"
            RunStatus.ABORTED -> "⛔"
        }
        val statusText = when (result.status) {
            RunStatus.COMPLETED -> pickLocalized(lang, "완료", "complete", "完了")
            RunStatus.ENDED_EARLY -> pickLocalized(lang, "조기 완료", "ended early", "早期完了")
            RunStatus.FAILED -> pickLocalized(lang, "실패", "failed", "失敗")
            RunStatus.ABORTED -> pickLocalized(lang, "중단", "aborted", "中断")
        }
        // For example, 2345 ms → "2.3". The decimal separator follows the JVM default locale.
        val duration = String.format("%.1f", result.totalDurationMs / 1000.0)
        val nodeCount = result.nodeRecords.size
        // Records that are neither SUCCESS nor FAILED count only toward nodeCount. With 5 records,
        // 4 succeeded and 1 failed, the header reads "(… 5 nodes, 4 ok 1 failed)".
        val success = result.nodeRecords.count { it.status == HlwStatus.SUCCESS }
        val failed = result.nodeRecords.count { it.status == HlwStatus.FAILED }

        appendLine(pickLocalized(lang,
            "$statusIcon **${workflow.name}** — $statusText (${duration}초, ${nodeCount}노드, ${success}성공${if (failed > 0) " ${failed}실패" else ""})",
            "$statusIcon **${workflow.name}** — $statusText (${duration}s, $nodeCount nodes, $success ok${if (failed > 0) " $failed failed" else ""})",
            "$statusIcon **${workflow.name}** — $statusText (${duration}s, $nodeCount nodes, $success ok${if (failed > 0) " $failed failed" else ""})"
        ))

        // 에러 메시지 (1줄)
        if (result.error != null) {
            // The error is cut to 200 characters to keep the summary to one line.
            appendLine("  ⚠ ${result.error.take(200)}")
        }

        // DECIDE 결과 (있으면 1줄씩)
        result.nodeRecords
            .filter { it.nodeType == HlwNodeType.DECIDE && it.decision != null }
            .forEach { record ->
                val label = nodeLabel(record.nodeId, workflow)
                appendLine("  🔀 $label → **${record.decision}**")
            }
    }

    /**
     * 상세 리포트 생성.
     *
     * 구조: 요약 + 데이터 결과 + 실행 결과 + 노드 상세 로그
     *
     * 섹션 조건부 표시 원칙: 내용이 없으면 섹션 자체를 숨긴다.
     *
     * @param result 실행 결과
     * @param workflow 원본 워크플로우
     * @param lang 리포트 언어 (null이면 영어)
     */
    fun buildReport(result: HlwExecutionResult, workflow: HlwWorkflow, lang: String? = null): String {
        val sb = StringBuilder()

        // 1. 요약 (헤더 + 에러 + DECIDE 결과)
        sb.append(buildSummary(result, workflow, lang))
        sb.appendLine()

        // 2. 섹션: 데이터 결과 (TRANSFORM/ACT 산출물) + 실행 결과 (ACT 액션 요약)
        val sectionData = buildDataSection(result, workflow, lang)
        val sectionExec = buildActionSection(result, lang)

        // Blank sections are skipped entirely. The node log below is always appended.
        if (sectionData.isNotBlank()) {
            sb.append(sectionData)
            sb.appendLine()
        }
        if (sectionExec.isNotBlank()) {
            sb.append(sectionExec)
            sb.appendLine()
        }

        // 3. 구분선 + 노드 상세 (로그)
        sb.appendLine()
        sb.append(buildNodeDetails(result, lang))

        return sb.toString()
    }

    /**
     * 알림용 메시지 생성.
     *
     * - 401/403 → 인증 안내 메시지
     * - COMPLETED/ENDED_EARLY → 상세 리포트 반환
     * - FAILED/ABORTED → null
     */
    fun buildNotification(
        title: String,
        result: HlwExecutionResult,
        workflow: HlwWorkflow,
        lang: String? = null
    ): String? {
        // 401/403만 짧은 인증 안내 (크리덴셜 갱신 필요)
        val authFailure = result.nodeRecords.firstOrNull {
            // This is checked on every record before the run status. An auth error anywhere
            // replaces even a COMPLETED report with the short notice.
            it.errorMessage?.contains("HTTP 401") == true ||
                    it.errorMessage?.contains("HTTP 403") == true
        }
        if (authFailure != null) {
            val stepId = authFailure.nodeId
            val errorText = authFailure.errorMessage ?: ""
            // "401" is tested first, so a message containing both codes is reported as 401.
            val statusCode = when {
                errorText.contains("401") -> "401 Unauthorized"
                errorText.contains("403") -> "403 Forbidden"
                else -> "403 Forbidden"
            }
            // No Japanese text is given here, so Japanese falls back to English.
            return pickLocalized(lang,
                "'$stepId' 단계에서 인증 실패($statusCode)가 발생했습니다. 계정의 접근 권한을 확인해주세요.",
                "Authentication failed at step '$stepId' ($statusCode). Please verify account access permissions.",
                null
            )
        }

        // COMPLETED/ENDED_EARLY → 상세 리포트
        if (result.status == RunStatus.COMPLETED || result.status == RunStatus.ENDED_EARLY) {
            return buildReport(result, workflow, lang)
        }

        // FAILED/ABORTED (비인증) → null (알림 미전송)
        return null
    }

    // ================================================================
    // Section Builders (조건부 렌더링)
    // ================================================================

    /** 인증/크리덴셜 관련 step ID 패턴 (리포트에서 제외) */
    private val AUTH_STEP_PATTERNS = listOf("login", "auth", "inject-token", "cached_token")

    /** 인증 관련 step인지 판단 (리포트 섹션에서 제외 대상, output 유무 무관) */
    private fun isAuthRelated(stepId: String): Boolean {
        val lower = stepId.lowercase()
        // This is a substring match, so any step id merely containing a pattern (for example
        // "author-list" contains "auth") is excluded.
        return AUTH_STEP_PATTERNS.any { lower.contains(it) }
    }

    /** 시크릿/토큰을 포함할 수 있는 step 판정 (output 내용 기반 보조 체크) */
    private fun isTokenExtraction(stepId: String, output: String?): Boolean {
        val lower = stepId.lowercase()
        // Both words may appear anywhere in the id, in either order.
        if (lower.contains("extract") && lower.contains("token")) return true
        if (output != null && looksLikeToken(output)) return true
        return false
    }

    /**
     * 토큰/시크릿으로 보이는 값인지 판단.
     * 인증 관련 step에서 JWT/bearer token 등이 유출되지 않도록 필터링.
     */
    private fun looksLikeToken(text: String): Boolean {
        val trimmed = text.trim().trim('"')
        // JSON 문자열로 감싸진 JWT (eyJ로 시작하는 긴 값)
        if (trimmed.startsWith("eyJ") && trimmed.length > 50 && !trimmed.contains(" ")) {
            return true
        }
        // "token" 키워드 + (JWT 또는 200자 초과 한 줄 값)
        if ((text.contains("token") || text.contains("Token")) && (text.contains("eyJ") || text.length > 200 && !text.contains("\n"))) {
            return true
        }
        return false
    }

    /** 알림/메시지 구성용 step ID 패턴 (리포트 섹션에서 제외) */
    private val NOTIFY_STEP_PATTERNS = listOf(
        "build-slack", "build-mail", "build-email",
        "slack-message", "mail-message", "email-message",
        "format-slack", "format-mail", "format-email",
    )

    /** 알림 구성 step인지 판단 */
    private fun isNotifyStep(stepId: String): Boolean {
        val lower = stepId.lowercase()
        return NOTIFY_STEP_PATTERNS.any { lower.contains(it) }
    }

    /** 데이터 추출 step 패턴 */
    private fun isExtractStep(stepId: String): Boolean {
        val lower = stepId.lowercase()
        return lower.startsWith("extract-") && !lower.contains("token")
    }

    /**
     * 데이터 결과 섹션.
     *
     * 성공한 TRANSFORM 출력과, 구조 데이터를 내는 ACT 출력을 렌더링한다.
     * 인증/토큰/알림 구성 step은 제외한다.
     */
    private fun buildDataSection(result: HlwExecutionResult, workflow: HlwWorkflow, lang: String? = null): String {
        val sb = StringBuilder()

        // TRANSFORM 노드의 입력 → 그 입력을 출력하는 노드 ID (ACT 데이터에서 제외)
        val formatterInputIds = workflow.nodes
            .filter { it.type == HlwNodeType.TRANSFORM }
            .mapNotNull { it.input }
            .toSet()
        // These are the nodes whose output variable feeds a TRANSFORM. Their raw ACT output is
        // left out because the TRANSFORM result already covers it.
        val formatterPredecessorIds = workflow.nodes
            .filter { it.output != null && it.output in formatterInputIds }
            .map { it.id }
            .toSet()

        // 성공한 TRANSFORM (인증 관련 제외)
        val transforms = result.nodeRecords.filter {
            it.output != null &&
            it.nodeType == HlwNodeType.TRANSFORM &&
            it.status == HlwStatus.SUCCESS &&
            !isAuthRelated(it.nodeId) &&
            !isTokenExtraction(it.nodeId, it.output?.toString()) &&
            !looksLikeToken(it.output.toString()) &&
            !isNotifyStep(it.nodeId)
        }

        // 성공한 ACT 중 구조 데이터 (인증/토큰 관련, 액션 결과 JSON, TRANSFORM 입력 제외)
        val actions = result.nodeRecords.filter {
            // output is non-null from here on because of this first condition, which the !! below
            // relies on.
            it.output != null &&
            it.nodeType == HlwNodeType.ACT &&
            it.status == HlwStatus.SUCCESS &&
            !isAuthRelated(it.nodeId) &&
            !looksLikeToken(it.output.toString()) &&
            isPlainData(it.output!!) &&
            it.nodeId !in formatterPredecessorIds
        }

        // The transforms are listed before the actions, not in execution order. So when any ACT
        // item survives, the "last" item chosen below as the table step is an ACT record.
        val structuredItems = transforms + actions

        if (structuredItems.isNotEmpty()) {
            // extract-* 가 아닌 step을 우선, 없으면 마지막 extract 최대 2개
            val resultItems = structuredItems.filter { !isExtractStep(it.nodeId) }
            val empExtracts = structuredItems.filter { isExtractStep(it.nodeId) }

            // If any non-extract item exists, extract-* steps are dropped entirely. Otherwise only
            // the last two extract-* steps are kept.
            val dataItems = if (resultItems.isNotEmpty()) resultItems else empExtracts.takeLast(2)

            if (dataItems.isEmpty()) return ""

            // 동일 데이터 중복 제거
            val seen = mutableSetOf<String>()
            // The dedup key is the first 200 characters of the serialized output. Two outputs
            // sharing that prefix count as one, and the earlier one is kept.
            val deduped = dataItems.filter { seen.add(it.output.toString().take(200)) }

            // 테이블 step(마지막 step + TRANSFORM) + 소스 데이터 step(그 외) 분리
            val tableStepId = deduped.lastOrNull()?.nodeId
            val dataSteps: List<NodeRecord>
            val sourceSteps: List<NodeRecord>
            // With two or more items, only the last item and every TRANSFORM are rendered in full.
            // Every other ACT item is reduced to a count line under Source Data. A single item is
            // always rendered in full.
            if (tableStepId != null && deduped.size > 1) {
                dataSteps = deduped.filter { it.nodeId == tableStepId || it.nodeType == HlwNodeType.TRANSFORM }
                sourceSteps = deduped.filter { it.nodeId != tableStepId && it.nodeType != HlwNodeType.TRANSFORM }
            } else {
                dataSteps = deduped
                sourceSteps = emptyList()
            }

            sb.appendLine()
            sb.appendLine(pickLocalized(lang,
                "**📊 데이터 결과:**",
                "**📊 Data Results:**",
                "**📊 データ結果:**"
            ))
            sb.appendLine()

            for (record in dataSteps) {
                val output = record.output ?: continue
                val label = nodeLabel(record.nodeId, workflow)
                val formatted = formatValue(output, label, lang)
                formatted?.let { sb.append(it) }
            }

            // 소스 데이터 step은 카운트 요약으로 통합
            if (sourceSteps.isNotEmpty()) {
                sb.appendLine(pickLocalized(lang,
                    "**📥 조회 데이터:**",
                    "**📥 Source Data:**",
                    "**📥 ソースデータ:**"
                ))
                for (record in sourceSteps) {
                    val output = record.output ?: continue
                    val label = nodeLabel(record.nodeId, workflow)
                    val count = countItems(output)
                    if (count != null) {
                        sb.appendLine("  - **$label**: " + pickLocalized(lang, "${count}건", "$count items", "${count}件"))
                    } else {
                        sb.appendLine("  - **$label**: " + pickLocalized(lang, "조회 완료", "fetched", "取得完了"))
                    }
                }
                sb.appendLine()
            }
        }

        return sb.toString()
    }

    /** 아이템 수 계산 (리스트 또는 content 배열) */
    private fun countItems(element: JsonElement): Int? {
        return when (element) {
            is JsonArray -> element.size
            is JsonObject -> {
                val content = element["content"]
                // A "content" array is preferred. Otherwise the first array value in key order is
                // used. With no array, the result is null and the caller prints "fetched".
                if (content is JsonArray) content.size
                else element.values.filterIsInstance<JsonArray>().firstOrNull()?.size
            }
            else -> null
        }
    }

    /**
     * 평면 데이터인지 판단. 액션 결과 JSON은 false.
     *
     * 걸러내는 대상:
     * - HTTP 응답: method + statusCode 포함 ({"action":"GET","method":"POST","statusCode":200,...})
     * - 제네릭 액션 결과: action + path/status 포함 ({"action":"WRITE","path":"..."})
     * - 빈 객체: {}
     *
     * 그 외 모든 flat JsonObject와 JsonArray는 구조 데이터로 취급:
     * - DB 레코드: {"id":"001","title":"..."}
     * - 채널별 결과: {"web_search":["url1","url2"]}
     * - 패킹된 값: {"value":"20%"}
     * - 배열: [{"name":"a"},{"name":"b"}]
     */
    private fun isPlainData(element: JsonElement): Boolean {
        // Primitives and null are never plain data.
        if (element !is JsonObject && element !is JsonArray) return false
        // HTTP 응답 JSON 제외
        if (element is JsonObject) {
            val keys = element.keys
            if (keys.contains("method") && keys.contains("statusCode")) return false
            // 제네릭 액션 결과 제외: action + path 또는 action + status
            if (keys.contains("action") && (keys.contains("path") || keys.contains("status"))) return false
            // 빈 객체 제외
            if (keys.isEmpty()) return false
        }
        return true
    }

    /** 액션 결과 섹션: ACT 노드의 write/send 결과 */
    private fun buildActionSection(result: HlwExecutionResult, lang: String? = null): String {
        val sb = StringBuilder()

        // Unlike the data section, only the auth-id patterns are excluded here. No token or
        // plain-data filter is applied.
        val actNodes = result.nodeRecords.filter {
            it.nodeType == HlwNodeType.ACT &&
            it.status == HlwStatus.SUCCESS &&
            it.output != null &&
            !isAuthRelated(it.nodeId)
        }

        if (actNodes.isEmpty()) return ""

        val summaries = mutableListOf<String>()
        for (record in actNodes) {
            val output = record.output ?: continue
            val summary = describeAction(record.nodeId, output.toString(), lang)
            if (summary != null) {
                summaries.add(summary)
            }
        }

        if (summaries.isNotEmpty()) {
            sb.appendLine(pickLocalized(lang,
                "**🎯 실행 결과:**",
                "**🎯 Action Results:**",
                "**🎯 アクション結果:**"
            ))
            for (s in summaries) {
                sb.appendLine("  $s")
            }
        }

        return sb.toString()
    }

    /** 액션 결과를 사람이 읽을 수 있는 1줄 요약으로 변환 */
    private fun describeAction(stepId: String, json: String, lang: String? = null): String? {
        // Any parse failure is swallowed and yields no summary line. This includes a known key
        // holding a non-primitive (for example "to" as an array), because jsonPrimitive throws on
        // it.
        return try {
            val parsed = Json.parseToJsonElement(json)
            if (parsed !is JsonObject) return null

            val action = parsed["action"]?.jsonPrimitive?.contentOrNull
            val path = parsed["path"]?.jsonPrimitive?.contentOrNull
            val size = parsed["size"]?.jsonPrimitive?.longOrNull
            val status = parsed["status"]?.jsonPrimitive?.contentOrNull
            val to = parsed["to"]?.jsonPrimitive?.contentOrNull
            val subject = parsed["subject"]?.jsonPrimitive?.contentOrNull
            val method = parsed["method"]?.jsonPrimitive?.contentOrNull
            val url = parsed["url"]?.jsonPrimitive?.contentOrNull
            val statusCode = parsed["statusCode"]?.jsonPrimitive?.intOrNull

            // The first matching branch wins. The action-specific shapes are checked before the
            // generic HTTP shape, so an object with both "action":"send" plus "to" and
            // method/url/statusCode is reported as a send.
            when {
                action == "WRITE" && path != null -> {
                    val sizeStr = if (size != null) " (${formatBytes(size)})" else ""
                    "📁 `$path`$sizeStr " + pickLocalized(lang, "저장 완료", "saved", "保存完了")
                }
                action == "send_message" && status == "sent" -> {
                    // 출력 필드로 메신저 종류 판별
                    val via = parsed["via"]?.jsonPrimitive?.contentOrNull
                    // The keys are tested in this order. A payload carrying both "channel_id" and
                    // "channel" is reported as Discord. "target" maps to Teams only when via is
                    // "graph_api", otherwise to LINE WORKS.
                    val (emoji, channel) = when {
                        parsed["channel_id"] != null -> "🎮" to "Discord"
                        parsed["chat_id"] != null -> "📨" to "Telegram"
                        parsed["conversation_id"] != null -> "💼" to "KakaoWork"
                        parsed["userId"] != null -> "🟢" to "LINE"
                        parsed["target"] != null && via == "graph_api" -> "👥" to "Teams"
                        parsed["target"] != null -> "📲" to "LINE WORKS"
                        parsed["channel"] != null -> "💬" to "Slack"
                        else -> "💬" to "Message"
                    }
                    "$emoji $channel " + pickLocalized(lang, "전송 완료", "message sent", "送信完了")
                }
                action == "send_mail" && to != null -> {
                    val subjectStr = if (subject != null) " — $subject" else ""
                    "📨 Outlook $to$subjectStr " + pickLocalized(lang, "전송 완료", "sent", "送信完了")
                }
                action == "send_memo" -> {
                    "💬 KakaoTalk " + pickLocalized(lang, "메모 전송 완료", "memo sent", "メモ送信完了")
                }
                (action == "send" || action == "send_email") && to != null -> {
                    val subjectStr = if (subject != null) " — $subject" else ""
                    "📧 $to$subjectStr " + pickLocalized(lang, "전송 완료", "sent", "送信完了")
                }
                method != null && url != null && statusCode != null -> {
                    if (isAuthRelated(stepId)) return null
                    // The scheme is stripped, and anything over 50 characters is cut to 47 plus
                    // "...", so the display is at most 50 characters.
                    val urlShort = url.substringAfter("://")
                    val urlDisplay = if (urlShort.length > 50) urlShort.take(47) + "..." else urlShort
                    // Only 2xx counts as success.
                    val ok = if (statusCode in 200..299) "✓" else "✗"
                    "🌐 $method $urlDisplay → $statusCode $ok"
                }
                else -> null // 알 수 없는 액션은 생략
            }
        } catch (_: Exception) {
            null
        }
    }

    // ================================================================
    // 노드 상세 로그
    // ================================================================

    private fun buildNodeDetails(result: HlwExecutionResult, lang: String? = null): String = buildString {
        appendLine("---")
        appendLine(pickLocalized(lang,
            "**노드 실행 상세** (${result.nodeRecords.size}개):",
            "**Node Execution Detail** (${result.nodeRecords.size}):",
            "**ノード実行詳細** (${result.nodeRecords.size}件):"
        ))
        appendLine("```")

        for (record in result.nodeRecords) {
            val status = when (record.status) {
                HlwStatus.SUCCESS -> "✓"
                HlwStatus.FAILED -> "✗"
                else -> "○"
            }
            // Zero or negative durations are omitted. 1500 ms shows as " 1.5s".
            val duration = if (record.durationMs > 0) " ${String.format("%.1f", record.durationMs / 1000.0)}s" else ""
            append("$status ${record.nodeId} (${record.nodeType.name.lowercase()})$duration")

            if (record.decision != null) append(" → ${record.decision}")
            // Errors are cut to 60 characters to keep one record per line.
            if (record.errorMessage != null) append(" ⚠ ${record.errorMessage.take(60)}")

            appendLine()
        }

        appendLine("```")
    }

    // ================================================================
    // Value 렌더링 (JsonElement → Markdown)
    // ================================================================

    /**
     * JsonElement를 Markdown으로 변환.
     * label이 비어있으면 섹션 헤더를 붙이지 않음.
     */
    private fun formatValue(element: JsonElement, label: String = "", lang: String? = null): String? = when (element) {
        is JsonArray -> formatArray(element, label)
        is JsonObject -> formatObject(element, label, lang)
        is JsonNull -> null
        is JsonPrimitive -> formatPrimitive(element, label)
    }

    /**
     * JsonArray → 테이블 또는 리스트.
     * - 빈 배열 → "해당 조건에 맞는 결과가 없습니다."
     * - 객체 배열 → 마크다운 테이블 (컬럼 합집합)
     * - 중첩 배열 배열 → 번호 매긴 요약 (raw JSON 배열 노출 금지)
     * - 스칼라 배열 → 번호 매긴 리스트
     */
    private fun formatArray(array: JsonArray, label: String): String? {
        if (array.isEmpty()) {
            return "해당 조건에 맞는 결과가 없습니다.\n"
        }

        // The rendering is chosen by the first element only. A mixed array starting with an object
        // goes to the table path, which drops the non-object elements.
        val first = array.firstOrNull()
        if (first is JsonObject) {
            return formatObjectArray(array, label)
        }

        // 배열의 배열: raw JSON 노출 방지 → 요약
        if (first is JsonArray) {
            return buildString {
                if (label.isNotBlank()) appendLine("**$label** (${array.size}건, 묶음):")
                array.forEachIndexed { index, elem ->
                    if (elem is JsonArray) {
                        appendLine("  ${index + 1}. ${elem.size}개 항목")
                    } else {
                        // Non-array elements inside an array of arrays are printed as raw JSON,
                        // cut to 120 characters.
                        appendLine("  ${index + 1}. ${elem.toString().take(120)}")
                    }
                }
                appendLine()
            }
        }

        val items = array.map {
            when (it) {
                is JsonPrimitive -> it.contentOrNull ?: it.toString()
                else -> it.toString()
            }
        }

        return buildString {
            if (label.isNotBlank()) appendLine("**$label** (${items.size}):")
            items.forEachIndexed { index, item ->
                appendLine("  ${index + 1}. $item")
            }
            appendLine()
        }
    }

    /**
     * JsonArray of JsonObject → 마크다운 테이블.
     * - 컬럼 = 모든 객체의 키 합집합 중 스칼라 값 컬럼 (최대 8개)
     * - 값에 Pipe(|) 포함 시 ∣(U+2223)로 대체
     * - TABLE_ROW_LIMIT 초과 → 잘라내고 안내
     */
    private fun formatObjectArray(array: JsonArray, label: String): String? {
        val objects = array.filterIsInstance<JsonObject>()
        // An array with no objects renders nothing.
        if (objects.isEmpty()) return null

        // 모든 키 수집 (순서 보존: 첫 객체의 키 먼저, 나머지 추가)
        val allKeys = mutableListOf<String>()
        for (obj in objects) {
            for (key in obj.keys) {
                if (key !in allKeys) allKeys.add(key)
            }
        }

        // 테이블에 넣을 수 없는 값(중첩 객체/배열)이 만드는 빈 컬럼 방지:
        // 값이 있는 첫 객체 기준으로 scalar 값인 컬럼만 표시한다.
        val keys = allKeys
            .filter { key ->
                val value = objects.firstOrNull { it[key] != null }?.get(key)
                // A column is kept when the first object that has the key holds a non-object,
                // non-array value there. JsonNull passes this test and renders as "-". The cap of
                // 8 applies after this filter, in first-seen key order.
                value != null && value !is JsonObject && value !is JsonArray
            }
            .take(8) // 너무 넓은 표 방지

        if (keys.isEmpty()) return null

        val rowCount = objects.size
        // The cut happens only above 15 rows. Then 10 rows are shown: 23 rows prints "... and 13
        // more (23 total)", while exactly 15 rows are all printed.
        val tooMany = rowCount > TABLE_ROW_LIMIT

        return buildString {
            if (label.isNotBlank()) {
                appendLine("**$label** ($rowCount):")
            } else {
                appendLine("Total $rowCount:")
            }
            appendLine()

            // 테이블 헤더
            appendLine("| ${keys.joinToString(" | ")} |")
            // Separator dashes are at least 3 and match the header length.
            appendLine("| ${keys.joinToString(" | ") { "-".repeat(maxOf(3, it.length)) }} |")

            // 데이터 행 (15행 초과 시 10행만 표시)
            val displayArray = if (tooMany) objects.take(10) else objects
            for (obj in displayArray) {
                // A key missing from a row renders as "-".
                val cells = keys.map { key -> formatScalar(obj[key]) }
                appendLine("| ${cells.joinToString(" | ")} |")
            }

            if (tooMany) {
                appendLine()
                appendLine("... and ${rowCount - 10} more ($rowCount total)")
            }
            appendLine()

            // 차트: 2~20행이고 범주형(문자열) 축과 숫자 지표가 있을 때만 추가
            val firstObj = objects.firstOrNull()
            // The chart gets all rows, not just the ten shown in the table. So 16–20 row results
            // are truncated in the table but charted in full.
            if (firstObj != null && rowCount in 2..20) {
                val categoryKeys = keys.filter { key ->
                    val sample = firstObj[key]
                    // The column kinds are judged from the first object only. A string primitive
                    // such as "12" has a non-null doubleOrNull, so a numeric-looking string column
                    // lands in both categoryKeys and numericKeys.
                    sample is JsonPrimitive && sample.isString
                }
                val numericKeys = keys.filter { key ->
                    val sample = firstObj[key]
                    sample is JsonPrimitive && sample.doubleOrNull != null
                }
                if (categoryKeys.isNotEmpty() && numericKeys.isNotEmpty()) {
                    val xKey = categoryKeys.first()
                    val chartData = buildJsonArray {
                        objects.forEach { obj ->
                            addJsonObject {
                                // Rows missing a key simply omit it in the chart data.
                                obj[xKey]?.let { put(xKey, it) }
                                numericKeys.forEach { key -> obj[key]?.let { put(key, it) } }
                            }
                        }
                    }
                    val chart = buildJsonObject {
                        put("type", "bar")
                        if (label.isNotBlank()) put("title", label)
                        put("data", chartData)
                        put("x", xKey)
                        // y is a single name for one metric and an array for several.
                        if (numericKeys.size == 1) put("y", numericKeys.first())
                        else putJsonArray("y") { numericKeys.forEach { add(it) } }
                    }
                    appendLine("```chart")
                    appendLine(chart.toString())
                    appendLine("```")
                    appendLine()
                }
            }
        }
    }

    /**
     * JsonObject → 키-값 리스트 + 중첩 섹션.
     * - 평면 스칼라 → - **key**: value
     * - 객체 배열 → 재귀 formatArray (마크다운 테이블)
     * - 모든 값이 숫자 → 세로 테이블 (+ 2개 이상이면 차트 JSON)
     */
    private fun formatObject(obj: JsonObject, label: String, lang: String? = null): String? {
        if (obj.isEmpty()) return null

        // 중첩 객체/배열 확인
        val nestedObjectArrays = obj.entries.filter { (_, v) ->
            (v is JsonArray && v.isNotEmpty()) || v is JsonObject
        }
        val scalarEntries = obj.entries.filter { (_, v) -> v !is JsonObject && v !is JsonArray }
        // all() is true on an empty list, which is why scalarEntries.isNotEmpty() is also required
        // below. String primitives like "20" count as numeric, while "20%" and JsonNull do not.
        val allScalarsNumeric = scalarEntries.all { (_, v) ->
            v is JsonPrimitive && v.doubleOrNull != null
        }

        if (
            scalarEntries.isNotEmpty() &&
            nestedObjectArrays.isEmpty() &&
            allScalarsNumeric
        ) {
            // For example, {"revenue":100,"cost":80} becomes a two-row Item/Value table plus a bar
            // chart.
            return formatTable(scalarEntries, label, lang)
        }

        return buildString {
            if (label.isNotBlank()) appendLine("**$label:**")

            // 스칼라 필드
            if (scalarEntries.isNotEmpty()) {
                for ((k, v) in scalarEntries) {
                    appendLine("  - **$k**: ${formatScalar(v)}")
                }
                appendLine()
            }

            // 중첩 객체 배열 → 재귀
            for ((k, v) in nestedObjectArrays) {
                val nested = formatValue(v, toSpacedTitle(k), lang)
                if (nested != null) append(nested)
            }
        }
    }

    private fun formatTable(rows: List<Map.Entry<String, JsonElement>>, label: String, lang: String? = null): String {
        val headerItem = pickLocalized(lang, "항목", "Item", "項目")
        val headerValue = pickLocalized(lang, "값", "Value", "値")
        return buildString {
            if (label.isNotBlank()) {
                appendLine("**$label** (${rows.size}${pickLocalized(lang, "건", " items", "件")}):")
                appendLine()
            }
            appendLine("| $headerItem | $headerValue |")
            // The value column is right-aligned.
            appendLine("| --- | ---: |")
            for ((key, value) in rows) {
                appendLine("| ${toSpacedTitle(key)} | ${formatScalar(value)} |")
            }
            appendLine()

            // 항목이 2개 이상이면 막대 차트 JSON 추가
            if (rows.size >= 2) {
                // The chart uses the raw keys rather than the spaced titles. It also uses the
                // original JsonElement values, so numeric strings stay strings in the chart JSON.
                val chartData = buildJsonArray {
                    rows.forEach { (key, value) ->
                        addJsonObject { put("name", key); put("value", value) }
                    }
                }
                val chart = buildJsonObject {
                    put("type", "bar")
                    if (label.isNotBlank()) put("title", label)
                    put("data", chartData)
                    put("x", "name")
                    put("y", "value")
                }
                appendLine("```chart")
                appendLine(chart.toString())
                appendLine("```")
                appendLine()
            }
        }
    }

    /** JsonPrimitive → 인라인 텍스트 */
    private fun formatPrimitive(primitive: JsonPrimitive, label: String): String {
        return if (label.isNotBlank()) {
            "**$label**: ${formatScalar(primitive)}\n"
        } else {
            "결과: ${formatScalar(primitive)}\n"
        }
    }

    // ================================================================
    // 헬퍼 함수
    // ================================================================

    /** 노드 ID → 사람이 읽을 수 있는 라벨 */
    private fun nodeLabel(stepId: String, workflow: HlwWorkflow): String {
        val desc = workflow.nodes.find { it.id == stepId }?.description
        if (!desc.isNullOrBlank()) {
            // description에서 §§ 뒤의 긴 문장 제거, 짧은 라벨만
            return desc.substringBefore("§§").trim()
        }
        return humanize(stepId)
    }

    /** kebab-case / snake_case → 사람이 읽을 수 있는 이름 */
    private fun humanize(id: String): String {
        if (id.isBlank()) return ""
        // For example, "fetch-user_list" → "Fetch User List".
        val separated = id.replace("-", " ").replace("_", " ")
        return separated.split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * 키를 사람이 읽을 수 있는 타이틀 케이스로 변환.
     * camelCase → 공백 구분, snake_case → 공백 구분, 첫 글자 대문자.
     * 예: "operating_margin" → "Operating margin", "lastMonth" → "Last month"
     */
    private fun toSpacedTitle(key: String): String {
        val spaced = key
            .replace(Regex("([a-z])([A-Z])")) { "${it.groupValues[1]} ${it.groupValues[2].lowercase()}" }
            .replace("_", " ")
        return spaced.replaceFirstChar { it.uppercase() }
    }

    /** 스칼라 JsonElement → 읽기 쉬운 문자열 */
    private fun formatScalar(element: JsonElement?): String {
        if (element == null || element is JsonNull) return "-"
        if (element is JsonObject || element is JsonArray) return "(복합)"
        val prim = element as? JsonPrimitive ?: return element.toString()

        // String → Pipe 이스케이프
        if (prim.isString) {
            // Applied wherever formatScalar is used, so a literal pipe in a string can never split
            // a markdown table cell.
            return prim.content.replace("|", "∣")  // U+2223 DIVIDES
        }

        // 숫자 → 천 자리 구분
        val doubleVal = prim.doubleOrNull
        if (doubleVal != null) {
            // 정수형 체크
            if (doubleVal == doubleVal.toLong().toDouble() && doubleVal < Long.MAX_VALUE) {
                val longVal = doubleVal.toLong()
                // Grouping applies only at 1000 and above: 1234567 → "1,234,567", 999 → "999", and
                // -5000 → "-5000". Non-integral values print as, for example, 3.14159 → "3.14".
                // Separators follow the JVM default locale.
                if (longVal >= 1000) return "%,d".format(longVal)
                return longVal.toString()
            }
            // 소수점 2자리
            return "%,.2f".format(doubleVal)
        }

        // Boolean 등 나머지
        return prim.content
    }

    /** 바이트를 읽기 쉬운 형태로 */
    private fun formatBytes(bytes: Long): String = when {
        // For example, 1536 → "1.5KB" and 1048576 → "1.0MB". Negative sizes print in bytes.
        bytes < 1024 -> "${bytes}B"
        bytes < 1024 * 1024 -> "%.1fKB".format(bytes / 1024.0)
        else -> "%.1fMB".format(bytes / (1024.0 * 1024.0))
    }
}
