package io.soltemex.governor.tools

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * ═══════════════════════════════════════════════════════════════
 * ToolClassifier
 *
 * Classifies agent tool calls by risk level and determines
 * whether they require interactive human approval.
 *
 * Risk levels:
 *   LOW    — read-only                       → auto-execute, no prompt
 *   MEDIUM — write, shell, http               → prompt once, then remember per-session
 *   HIGH   — irreversible, mutating DB        → always prompt
 * ═══════════════════════════════════════════════════════════════
 */
object ToolClassifier {

    enum class RiskLevel { LOW, MEDIUM, HIGH }

    private val DANGEROUS_SQL_PREFIXES = listOf(
        "drop table",
        "drop database",
        "truncate",
        "delete from",
        "alter table",
        "update"
    )

    /** Matches a prefix above at the start of any statement (after a ';'), past the comments before it. */
    private val DANGEROUS_SQL = Regex(
        """(^|;)\s*+((?>/\*.*?\*/|--[^\n]*+|#[^\n]*+)\s*+)*+(""" +
            DANGEROUS_SQL_PREFIXES.joinToString("|") { it.replace(" ", "\\s+") } + """)\b""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    private val RISK_BY_TOOL = mapOf(
        // LOW — read-only, safe to auto-execute
        "file_read"                to RiskLevel.LOW,
        "file_find"                to RiskLevel.LOW,
        "content_search"           to RiskLevel.LOW,
        "knowledge_vector_search"  to RiskLevel.LOW,
        "knowledge_list"           to RiskLevel.LOW,
        "knowledge_read"           to RiskLevel.LOW,
        "knowledge_browse"         to RiskLevel.LOW,
        "knowledge_search"         to RiskLevel.LOW,
        "hlw_list"                 to RiskLevel.LOW,
        "workflow_search"          to RiskLevel.LOW,
        "workflow_detail"          to RiskLevel.LOW,
        // MEDIUM — write / execute, prompt once per session
        "shell_run"      to RiskLevel.MEDIUM,
        "http_request"   to RiskLevel.MEDIUM,
        "db_query"       to RiskLevel.MEDIUM,      // ← base; SQL-aware override in classify()
        "file_write"     to RiskLevel.MEDIUM,
        "file_edit"      to RiskLevel.MEDIUM,
        "hlw_run"        to RiskLevel.MEDIUM,
        // HIGH — always prompt
        "git_command"   to RiskLevel.HIGH,
    )

    /**
     * Classify a tool call by name and arguments.
     * DB queries get elevated to HIGH if any of their statements starts with dangerous SQL.
     * Plugin tools (prefix plugin_) default to MEDIUM.
     */
    fun classify(toolName: String, arguments: JsonObject): RiskLevel {
        if (toolName == "db_query") {
            val sql = arguments["sql"]?.jsonPrimitive?.contentOrNull
                ?.lowercase()?.trim() ?: ""
            if (DANGEROUS_SQL.containsMatchIn(sql)) return RiskLevel.HIGH
        }
        if (toolName.startsWith("plugin_")) return RiskLevel.MEDIUM
        return RISK_BY_TOOL[toolName] ?: RiskLevel.MEDIUM
    }

    /**
     * Returns true if the user must approve this call before execution.
     *
     * @param level         Risk level from classify()
     * @param toolName      Tool name (used for session-memory lookup)
     * @param approvedTools Tools approved for MEDIUM-level prompts this session
     */
    fun requiresApproval(
        level: RiskLevel,
        toolName: String,
        approvedTools: Set<String>
    ): Boolean = when (level) {
        RiskLevel.LOW    -> false
        RiskLevel.HIGH   -> true                    // always prompt
        RiskLevel.MEDIUM -> toolName !in approvedTools  // prompt once, then remember
    }
}
