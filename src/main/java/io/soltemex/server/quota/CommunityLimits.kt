/*
 * Decides whether a create or feature request may go ahead, based on the edition. Each check first
 * asks EditionConfig.isCommunityEdition(). When that is false, it returns the shared result from
 * getAllowedResult(), so every limit here applies only in community edition. Count checks compare
 * a count supplied by the caller against a MAX_ constant. Feature checks refuse outright.
 * checkConnectionAccess keeps a whitelist and lets in only one mail provider at a time. A refusal
 * is a LimitCheckResult with allowed false, a code, a message and, for count checks only, the
 * current count and the limit.
 */
package io.soltemex.server.quota

import io.soltemex.server.config.Edition2 as EditionConfig

/**
 * Community edition limit constants and check functions
 */
object CommunityLimits {

    /**
     * Each count limit works as the number of items that may already exist: with a current count
     * of 9 the session check passes and a tenth can be made, but at 10 it is refused.
     */
    const val MAX_SESSIONS = 10
    const val MAX_TURNS = 20
    /**
     * With a limit of 1, a current count of 0 passes and 1 is refused. The caller's count decides
     * which projects are counted.
     */
    const val MAX_PROJECTS = 1
    const val MAX_WORKFLOWS = 5
    const val MAX_KNOWLEDGE_DOCS = 3
    const val MAX_MAIL_ACCOUNTS = 1

    /**
     * Check session creation limit
     */
    fun checkSessionLimit(currentCount: Int): LimitCheckResult {
        // Outside community edition the count is never looked at, so any value, even a negative or
        // very large one, is allowed.
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }

        // The test is >=, so callers must pass the count before the new item is added. Passing the
        // count after adding would refuse one item early.
        if (currentCount >= MAX_SESSIONS) {
            // Positional arguments map to allowed, code, message, current and limit, in that
            // order. The UI or API layer can therefore report, for example, 10 of 10.
            return LimitCheckResult(false, "SESSION_LIMIT",
                "Community edition: maximum $MAX_SESSIONS sessions. Upgrade to Pro for unlimited sessions.", currentCount, MAX_SESSIONS)
        }
        return getAllowedResult()
    }

    /**
     * Check turn (message) limit per session
     */
    fun checkTurnLimit(currentTurns: Int): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }

        // The count is per session, so the caller passes the number of turns in the session being
        // extended, not a total across sessions.
        if (currentTurns >= MAX_TURNS) {
            return LimitCheckResult(false, "TURN_LIMIT",
                "Community edition: maximum $MAX_TURNS turns per session. Upgrade to Pro for unlimited turns.", currentTurns, MAX_TURNS)
        }
        return getAllowedResult()
    }

    /**
     * Check project creation limit
     */
    fun checkProjectLimit(currentCount: Int): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }

        if (currentCount >= MAX_PROJECTS) {
            return LimitCheckResult(false, "PROJECT_LIMIT",
                "Community edition: maximum $MAX_PROJECTS user-created project. Upgrade to Pro for unlimited projects.", currentCount, MAX_PROJECTS)
        }
        return getAllowedResult()
    }

    /**
     * Check workflow creation limit
     */
    fun checkWorkflowLimit(currentCount: Int): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }

        if (currentCount >= MAX_WORKFLOWS) {
            return LimitCheckResult(false, "WORKFLOW_LIMIT",
                "Community edition: maximum $MAX_WORKFLOWS workflows. Upgrade to Pro for unlimited workflows.", currentCount, MAX_WORKFLOWS)
        }
        return getAllowedResult()
    }

    /**
     * Check sub-workflow feature access
     */
    fun checkSubWorkflowAccess(): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }
        // Feature checks carry no count, so current and limit keep their default of 0. Every
        // feature check shares the code PRO_FEATURE and differs only in its message.
        return LimitCheckResult(false, "PRO_FEATURE", "Sub-workflows require Pro edition.")
    }

    /**
     * Check schedule/cron feature access
     */
    fun checkScheduleAccess(): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }
        return LimitCheckResult(false, "PRO_FEATURE", "Schedule/cron requires Pro edition.")
    }

    /**
     * Check knowledge document upload limit
     */
    fun checkKnowledgeLimit(currentCount: Int): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }

        if (currentCount >= MAX_KNOWLEDGE_DOCS) {
            return LimitCheckResult(false, "KNOWLEDGE_LIMIT",
                "Community edition: maximum $MAX_KNOWLEDGE_DOCS knowledge documents. Upgrade to Pro for unlimited.", currentCount, MAX_KNOWLEDGE_DOCS)
        }
        return getAllowedResult()
    }

    /**
     * Check batch upload feature access
     */
    fun checkBatchUploadAccess(): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }
        return LimitCheckResult(false, "PRO_FEATURE", "Batch upload requires Pro edition.")
    }

    /**
     * Check API Probe feature access
     */
    fun checkApiProbeAccess(): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }
        return LimitCheckResult(false, "PRO_FEATURE", "API Probe requires Pro edition.")
    }

    /**
     * Check DB Explorer feature access
     */
    fun checkDbExplorerAccess(): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }
        return LimitCheckResult(false, "PRO_FEATURE", "DB Explorer requires Pro edition.")
    }

    /**
     * Check template feature access
     */
    fun checkTemplateAccess(): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }
        return LimitCheckResult(false, "PRO_FEATURE", "Templates require Pro edition.")
    }

    /**
     * Check model switching feature access
     */
    fun checkModelSwitchAccess(): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }
        return LimitCheckResult(false, "PRO_FEATURE", "Model switching requires Pro edition.")
    }

    /**
     * Check project-level LLM key feature access
     */
    fun checkProjectLlmKeyAccess(): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }
        return LimitCheckResult(false, "PRO_FEATURE", "Project-level LLM keys require Pro edition.")
    }

    /**
     * Check HTML/PDF export feature access
     */
    fun checkHtmlPdfExportAccess(): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }
        return LimitCheckResult(false, "PRO_FEATURE", "HTML/PDF export requires Pro edition.")
    }

    /**
     * Check connection access (OAuth mail exclusivity, Slack allowed)
     * @param type Connection type name (OAUTH_GOOGLE, OAUTH_MICROSOFT, SLACK, etc.)
     * @param existingMailTypes List of existing connection type names
     */
    fun checkConnectionAccess(type: String, existingMailTypes: List<String>): LimitCheckResult {
        if (!EditionConfig.isCommunityEdition()) {
            return getAllowedResult()
        }

        // Type names must match exactly, so any other type or spelling, including a lowercase one,
        // is refused before the Slack and mail rules are reached.
        val allowedTypes = setOf("OAUTH_GOOGLE", "OAUTH_MICROSOFT", "SLACK")
        if (type !in allowedTypes) {
            return LimitCheckResult(false, "PRO_CONNECTION", "This connection requires Pro edition.")
        }

        // SLACK is always allowed
        if (type == "SLACK") {
            // Slack returns before the mail lookup, so it is allowed even when both mail providers
            // are already connected.
            return getAllowedResult()
        }

        // OAuth mail exclusivity: only one mail provider at a time
        val hasGoogle = existingMailTypes.contains("OAUTH_GOOGLE")
        // The list is only searched for exact names, so duplicates do not matter. An empty list
        // lets either provider through.
        val hasMicrosoft = existingMailTypes.contains("OAUTH_MICROSOFT")

        // Only the other provider blocks a request. Asking for OAUTH_GOOGLE when the list already
        // holds OAUTH_GOOGLE passes, so this check does not cap how many accounts of one provider
        // exist.
        if (type == "OAUTH_GOOGLE" && hasMicrosoft) {
            return LimitCheckResult(false, "MAIL_EXCLUSIVE",
                "Community edition: Gmail or Outlook (not both). Disconnect Outlook first to use Gmail.")
        }
        if (type == "OAUTH_MICROSOFT" && hasGoogle) {
            return LimitCheckResult(false, "MAIL_EXCLUSIVE",
                "Community edition: Gmail or Outlook (not both). Disconnect Gmail first to use Outlook.")
        }

        // Reached by a mail type whose opposite provider is not in the list.
        return getAllowedResult()
    }
}
