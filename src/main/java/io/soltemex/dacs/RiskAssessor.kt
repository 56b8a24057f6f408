/*
 * Assigns a RiskLevel to a tool call in three steps, which assess runs in this order. First the
 * tool name is classified into a base level. For http_request, git_command, shell_run and
 * db_query, that level is then replaced with one derived from the call's input fields. Finally, a
 * WARNING is raised to CRITICAL when the user's text contains a sensitive keyword. All matching is
 * substring or prefix tests on lowercased text against fixed tables, and describe turns a level
 * into a display string.
 */
package io.soltemex.dacs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * RiskAssessor — 도구 호출 시점의 위험도 산출
 *
 * 도구 이름 + 입력 파라미터를 분석하여 RiskLevel을 산출한다.
 */
object RiskAssessor {

    // ═══════════════════════════════════════════
    // 도구별 기본 위험도
    // ═══════════════════════════════════════════

    private val readOnlyTools = setOf(
        "file_read", "file_find", "content_search",
        "knowledge_vector_search", "knowledge_search", "knowledge_list",
        "knowledge_read", "knowledge_browse",
        "workflow_list", "workflow_get"
    )

    /**
     * shell_run starts at CAUTION here, but refineLevel always replaces that level using its
     * command text.
     */
    private val writeTools = setOf(
        "file_write", "file_edit", "shell_run"
    )

    /**
     * Apart from names starting with plugin_, this is the only name whose base level is WARNING,
     * which makes it eligible for keyword escalation without refinement.
     */
    private val hlwTools = setOf(
        "hlw_run"
    )

    /**
     * 도구 호출의 위험도를 산출한다.
     *
     * @param tool 도구 이름
     * @param input 도구 입력 파라미터
     * @param userText 사용자 텍스트 (민감 키워드 감지용)
     * @return RiskLevel (INFO / CAUTION / WARNING / CRITICAL)
     */
    fun assess(tool: String, input: JsonObject, userText: String? = null): RiskLevel {
        val baseLevel = baseLevel(tool)
        // For the four refined tools the result overrides the base level entirely, so it can go
        // down as well as up.
        val refined = refineLevel(tool, input, baseLevel)
        // 사용자 텍스트에서 민감한 키워드 감지 → 위험도 상향
        if (userText != null && refined >= RiskLevel.WARNING) {
            // Escalation only changes WARNING. For example, hlw_run with user text "please refund
            // it" becomes CRITICAL, while CRITICAL, CAUTION and INFO pass unchanged.
            return escalate(refined, userText)
        }
        return refined
    }

    // ═══════════════════════════════════════════
    // 기본 위험도 (도구 분류)
    // ═══════════════════════════════════════════

    private fun baseLevel(tool: String): RiskLevel = when {
        // The set checks come before the plugin_ prefix test, and any unmatched name falls through
        // to CAUTION.
        tool in readOnlyTools -> RiskLevel.INFO
        tool in writeTools    -> RiskLevel.CAUTION
        tool in hlwTools      -> RiskLevel.WARNING
        tool == "http_request"  -> RiskLevel.CAUTION
        tool == "db_query"      -> RiskLevel.CAUTION
        tool == "git_command"   -> RiskLevel.CAUTION
        tool.startsWith("plugin_") -> RiskLevel.WARNING
        else                  -> RiskLevel.CAUTION
    }

    // ═══════════════════════════════════════════
    // 파라미터 기반 세분화
    // ═══════════════════════════════════════════

    private val dangerousGitSubcommands = setOf("push --force", "reset --hard", "clean -fd", "branch -D")
    /**
     * The trailing spaces mean "drop table x" matches but a keyword followed by a tab or newline
     * does not.
     */
    private val destructiveSqlPrefixes = listOf("drop ", "truncate ", "alter ", "delete from")
    private val writeSqlPrefixes = listOf("update ", "insert into")
    /**
     * URLs are matched by substring, so "/api/orders/3" and "/cancellation" also count as payment
     * paths.
     */
    private val paymentPathSegments = listOf(
        "/order", "/payment", "/charge", "/refund", "/transfer",
        "/withdraw", "/purchase", "/checkout", "/billing",
        "/subscription", "/cancel", "/terminate", "/deactivate"
    )
    private val dataPathSegments = listOf(
        "/user", "/member", "/account", "/product", "/item",
        "/inventory", "/stock", "/config", "/setting",
        "/role", "/permission", "/notification", "/email", "/mail",
        "/sms", "/send"
    )

    private fun refineLevel(tool: String, input: JsonObject, base: RiskLevel): RiskLevel {
        var level = base

        when (tool) {
            "http_request" -> {
                // A missing method is treated as GET and so yields INFO. Uppercasing lets "post"
                // match POST.
                val method = input["method"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "GET"
                // A missing URL becomes empty, so no segment matches and a write method lands on
                // WARNING.
                val url = input["url"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: ""
                level = when {
                    // GET/HEAD/OPTIONS → 읽기 전용
                    method in setOf("GET", "HEAD", "OPTIONS") -> RiskLevel.INFO
                    // DELETE → 자원 삭제 위험 (결제 API는 CRITICAL)
                    // PUT/POST/PATCH → 자원 변경 위험 (URL별 세분화)
                    // 기타 → CAUTION
                    method in setOf("PUT", "POST", "PATCH") ->
                        when { paymentPathSegments.any { url.contains(it) } -> RiskLevel.CRITICAL; dataPathSegments.any { url.contains(it) } -> RiskLevel.WARNING; else -> RiskLevel.WARNING }
                    method == "DELETE" ->
                        when { paymentPathSegments.any { url.contains(it) } -> RiskLevel.CRITICAL; else -> RiskLevel.WARNING }
                    else -> RiskLevel.CAUTION
                }
            }
            "git_command" -> {
                val rawSub = input["subcommand"]?.jsonPrimitive?.contentOrNull ?: ""
                val sub = rawSub.lowercase()
                level = when {
                    // The raw text is checked too because "branch -D" has an uppercase flag that
                    // the lowercased copy ("branch -d") can't match. This runs before the push
                    // test, so "push --force origin" is CRITICAL rather than WARNING.
                    dangerousGitSubcommands.any { sub.contains(it) || rawSub.contains(it) } -> RiskLevel.CRITICAL
                    sub.contains("push") -> RiskLevel.WARNING
                    sub.contains("commit") || sub.contains("merge") -> RiskLevel.CAUTION
                    else -> RiskLevel.INFO
                }
            }
            "shell_run" -> {
                val cmd = (input["command"]?.jsonPrimitive?.contentOrNull ?: "").lowercase()
                level = when {
                    // The regex needs a flag group containing r or f after rm: "rm -rf /tmp/x"
                    // gives WARNING, but "rm file.txt" stays CAUTION.
                    cmd.contains("rm ") && Regex("""\brm\s+(-\w*[rf])""").containsMatchIn(cmd) -> RiskLevel.WARNING
                    cmd.contains("chmod") || cmd.contains("chown") -> RiskLevel.WARNING
                    // Since the command is lowercased, "-X POST" is seen as "-x post". A curl that
                    // posts data is WARNING unless the command contains both "login" and "&&" and
                    // neither PUT nor DELETE, in which case the next line gives CAUTION.
                    cmd.contains("curl") && (cmd.contains("-x post") || cmd.contains("-d ")) && (!cmd.contains("login") || !cmd.contains("&&") || cmd.contains("-x put") || cmd.contains("-x delete")) -> RiskLevel.WARNING
                    cmd.contains("curl") && (cmd.contains("-x post") || cmd.contains("-d ")) -> RiskLevel.CAUTION
                    else -> RiskLevel.CAUTION
                }
            }
            "db_query" -> {
                // Trimming and lowercasing make leading spaces and keyword case irrelevant. An
                // empty or missing query ends at CAUTION.
                val sql = (input["sql"]?.jsonPrimitive?.contentOrNull ?: "").lowercase().trim()
                level = when {
                    sql.startsWith("select ") -> RiskLevel.INFO
                    destructiveSqlPrefixes.any { sql.startsWith(it) } -> RiskLevel.CRITICAL
                    writeSqlPrefixes.any { sql.startsWith(it) } -> {
                        // "update t set a=1 where id=2" gives CAUTION, while "insert into t values
                        // (1)" has no " where " and gives CRITICAL. A where not surrounded by
                        // spaces is not found.
                        if (!sql.contains(" where ")) RiskLevel.CRITICAL
                        else RiskLevel.CAUTION
                    }
                    else -> RiskLevel.CAUTION
                }
            }
        }

        return level
    }

    // ═══════════════════════════════════════════
    // 민감 컨텍스트 감지 → 위험도 상향
    // ═══════════════════════════════════════════

    private fun escalate(level: RiskLevel, text: String): RiskLevel {
        val lower = text.lowercase()
        // 결제/삭제/변경 등 민감 키워드 → WARNING → CRITICAL 상향
        val sensitiveKeywords = listOf(
            "결제", "payment", "charge", "billing",
            "주문", "order", "purchase",
            "삭제", "delete", "remove",
            "탈퇴", "환불", "refund", "취소"
        )
        // Keywords match as substrings of the lowercased text, so "Payment" and "reorder" both
        // trigger escalation.
        if (level == RiskLevel.WARNING && sensitiveKeywords.any { lower.contains(it) }) {
            return RiskLevel.CRITICAL
        }
        return level
    }

    // ═══════════════════════════════════════════
    // 위험도 설명
    // ═══════════════════════════════════════════

    /**
     * 사용자 표시용 위험도 설명을 반환한다.
     */
    fun describe(level: RiskLevel): String = when (level) {
        RiskLevel.INFO     -> "읽기 전용 작업"
        RiskLevel.CAUTION  -> "일반 변경 작업"
        RiskLevel.WARNING  -> "주의 필요 — 외부 시스템 변경 또는 대량 작업"
        RiskLevel.CRITICAL -> "위험 — 비가역적 작업, 결제, 대량 삭제"
    }

}
