package io.soltemex.hlw.runner

import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.ServiceCredentials
import io.soltemex.governor.ServiceProfile
import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.TransformHint

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** GovernorPrompt 는 object 라 `GovernorPrompt.Companion` 은 GovernorPrompt 자신이다. */
private val GovernorPrompt.Companion: GovernorPrompt get() = this

/**
 * HLW Prompt Builder — builds the LLM prompts for HLW nodes.
 *
 * Each method takes an HlwNode + HlwContext and produces a prompt string
 * that is used to generate results for that specific node.
 */
object HlwPromptBuilder {

    /** Cached rules header — loaded once from GovernorPrompt */
    private val header: String by lazy {
        // Built on first access and reused by every builder. With Kotlin's default synchronized
        // lazy, an exception from loadSection is not cached and the next access retries.
        buildString {
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_HEADER"))
            appendLine()
            append(GovernorPrompt.Companion.loadSection("hlw-rules", "HLW_PROMPT_RULES"))
        }
    }

    /**
     * Build prompt for observing data (읽기/조회).
     */
    fun buildObservePrompt(node: HlwNode.Observe, context: HlwContext): String {
        return buildString {
            appendLine(header)
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_OBSERVE_NODE"))
            appendLine("- ID: ${node.id}")
            appendLine("- Description: ${node.description}")
            node.target?.let { appendLine("- Target: $it") }
            appendLine()

            // Observe, Decide and plain Act nodes get no hint text, so only node.input, pool_*
            // fallback and iteration context select variables.
            appendRelevantVariables(this, node.input, context, null)

            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_OBSERVE_RESPONSE"))
        }
    }

    /**
     * Build prompt for transforming data (처리/변환).
     */
    fun buildTransformPrompt(node: HlwNode.Transform, context: HlwContext): String {
        return buildString {
            appendLine(header)
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_TRANSFORM_NODE"))
            appendLine("- ID: ${node.id}")
            appendLine("- Description: ${node.description}")
            // The hint is the enum constant name in lowercase.
            node.hint?.let { appendLine("- Hint: ${it.name.lowercase()}") }
            appendLine()

            // Pass full description to also scan for mentioned variables
            appendRelevantVariables(this, node.input, context, node.description)

            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RESPONSE"))
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_TRANSFORM_CRITICAL"))
        }
    }

    /**
     * Build prompt for making a decision/judgment (판단/추론).
     */
    fun buildDecidePrompt(node: HlwNode.Decide, context: HlwContext): String {
        return buildString {
            appendLine(header)
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_DECIDE_NODE"))
            appendLine("- ID: ${node.id}")
            appendLine("- Description: ${node.description}")
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_DECIDE_BRANCHES_HEADER"))
            for ((branchKey, targetNodeId) in node.branches) {
                // Branches appear in the map's iteration order, the same order the key list below
                // uses.
                appendLine("- Key: \"$branchKey\" (jumps to node: $targetNodeId)")
            }
            appendLine()

            appendRelevantVariables(this, node.input, context, null)

            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_DECIDE_RESPONSE"))
            appendLine()
            // Branch keys are repeated after the response format so the model returns a key rather
            // than the target node ID shown beside it.
            appendLine("⚠ IMPORTANT: 'branch' must be one of the KEY values listed above (${node.branches.keys.joinToString(", ") { "\"$it\"" }}), NOT the node ID.")
        }
    }

    /**
     * Build prompt for an act node — simplified HTTP action.
     */
    fun buildActPrompt(node: HlwNode.Act, context: HlwContext): String {
        return buildString {
            appendLine(header)
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_ACT_NODE"))
            appendLine("- ID: ${node.id}")
            appendLine("- Description: ${node.description}")
            node.target?.let { appendLine("- Target: $it") }
            appendLine()

            appendRelevantVariables(this, node.input, context, null)

            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_ACT_RESPONSE"))
        }
    }

    /**
     * Build prompt for act.exec node — LLM generates ActionChain.
     *
     * [bulkMode] — when true, injects ALL context variables into the prompt (up to 2K chars each)
     * instead of only "relevant" ones.
     */
    fun buildActExecPrompt(
        node: HlwNode.Act,
        context: HlwContext,
        bulkMode: Boolean = false
    ): String {
        return buildString {
            appendLine(header)
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_ACT_EXEC_NODE"))
            appendLine("- ID: ${node.id}")
            appendLine("- Description: ${node.description}")
            node.target?.let { appendLine("- Target: $it") }
            appendLine()

            // Workflow intent — overall goal of the workflow
            context.workflowIntent?.let {
                appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_WORKFLOW_INTENT"))
                appendLine(it)
                appendLine()
            }

            // Bulk mode bypasses the exact, fuzzy, hint and pool_* selection entirely and lists
            // every variable.
            if (bulkMode) {
                // Bulk mode: inject ALL available variables
                appendContextVariables(this, context)
            } else {
                appendRelevantVariables(this, node.input, context, null)
            }

            // Service profiles
            if (context.serviceProfiles.isNotEmpty()) {
                appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_SERVICE_PROFILES_INTRO"))
                appendLine()
                for ((_, profile) in context.serviceProfiles) {
                    appendLine("### ${profile.domain}")
                    appendLine("- Base URL: ${profile.baseUrl}")
                    if (profile.authEndpoint != null) {
                        appendLine("- Auth Endpoint: POST ${profile.baseUrl}${profile.authEndpoint}")
                    }
                    // Only reports that credentials exist (and their role, if any)
                    if (profile.credentials != null) {
                        // auth_ref is the profile's domain, not the map key. Credential contents
                        // are never written, only their presence and role.
                        appendLine("- Auth: configured ✓ (auth_ref=\"${profile.domain}\")")
                        val role = profile.credentials.role
                        if (role != null) appendLine("- Role: $role")
                    }
                    // Only a hint section is added for a cached token; the token itself is not
                    // written into the prompt.
                    if (profile.cachedToken != null) {
                        appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_CACHED_TOKEN_HINT"))
                    }
                    appendLine()
                }
                appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_AUTH_USAGE"))
                // Example login URL and domain, taken from the first service profile
                run {
                    // Inside the isNotEmpty branch these firstOrNull calls find the first profile,
                    // so the fallback literals apply only to a profile without an authEndpoint.
                    // Keys and values of the same map iterate in matching order, so the domain and
                    // URL come from the same entry.
                    val exDomain = context.serviceProfiles.keys.firstOrNull() ?: "backend-a"
                    val exProfile = context.serviceProfiles.values.firstOrNull()
                    val exBaseUrl = exProfile?.baseUrl ?: "http://host"
                    val exAuthEndpoint = exProfile?.authEndpoint ?: "/api/auth/login"
                    appendLine()
                    appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_AUTH_EXAMPLE_LABEL"))
                    appendLine(
                        GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_AUTH_EXAMPLE")
                            .replace("%EXAMPLE_URL%", "$exBaseUrl$exAuthEndpoint")
                            .replace("%EXAMPLE_DOMAIN%", exDomain))
                    appendLine()
                    appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_AUTH_WARNINGS"))
                    appendLine()
                }
            }

            // Knowledge context (pre-searched API docs or other domain knowledge)
            context.knowledgeContext?.let {
                appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_KNOWLEDGE_INTRO"))
                appendLine(it)
                appendLine()
            }

            // Action type catalog
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_ACTION_TYPES"))
            appendLine()

            // Variable references
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_VARIABLE_REFERENCES"))
            appendLine()

            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_ACT_EXEC_RESPONSE"))
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_ACT_EXEC_EXAMPLES"))
        }
    }

    /**
     * Build retry prompt for a failed act.exec node — LLM generates corrected ActionChain.
     *
     * @param node   The original failed act node
     * @param context Current context with relevant variables
     * @param httpStatus HTTP status code from the failed request
     * @param errorBody Response body from the failed request (truncated)
     * @param failedParams The params from the LLM-generated API call that failed
     */
    fun buildRetryPrompt(
        node: HlwNode.Act,
        context: HlwContext,
        httpStatus: Int,
        errorBody: String,
        failedParams: Map<String, String>
    ): String {
        return buildString {
            appendLine(header)
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_RETRY_HEADER"))
            appendLine("- Node: ${node.id}")
            appendLine("- Description: ${node.description}")
            // The intent block sits between the description and the HTTP error lines, so the error
            // details follow the intent text directly.
            context.workflowIntent?.let {
                appendLine()
                appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_WORKFLOW_INTENT"))
                appendLine(it)
            }
            appendLine("- HTTP Error: $httpStatus")
            // Only the first 500 chars of the error body are shown, whatever truncation the caller
            // already applied.
            appendLine("- Error Body: ${errorBody.take(500)}")
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_RETRY_FAILED_PARAMS"))
            failedParams.forEach { (k, v) ->
                val displayVal = if (k.lowercase().contains("password") || k.lowercase().contains("authorization")) {
                    "***"
                } else {
                    // Non-sensitive params are capped at 200 chars so one large body cannot
                    // dominate the prompt.
                    v.take(200)
                }
                appendLine("  $k: $displayVal")
            }
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_RETRY_COMMON_FIXES"))
            appendLine()

            // Service profiles
            if (context.serviceProfiles.isNotEmpty()) {
                appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_SERVICE_PROFILES_HEADER"))
                for ((_, profile) in context.serviceProfiles) {
                    appendLine("### ${profile.domain}")
                    appendLine("- Base URL: ${profile.baseUrl}")
                    if (profile.authEndpoint != null) {
                        appendLine("- Auth Endpoint: POST ${profile.baseUrl}${profile.authEndpoint}")
                    }
                    if (profile.credentials != null) {
                        appendLine("- Auth: configured ✓ (auth_ref=\"${profile.domain}\")")
                    }
                    appendLine()
                }
                appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_RETRY_LOGIN_HINT"))
                appendLine()
            }

            // Knowledge context
            context.knowledgeContext?.let {
                appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_KNOWLEDGE_HEADER"))
                appendLine(it)
                appendLine()
            }

            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_RETRY_RESPONSE_FORMAT"))
        }
    }

    /**
     * Build retry prompt for data.transform with truncated input.
     * Shows truncated input and repeats explicit critical rules.
     */
    fun buildTransformRetryPrompt(
        node: HlwNode.Transform,
        context: HlwContext,
        truncatedInput: JsonArray
    ): String {
        val truncatedCount = truncatedInput.size
        return buildString {
            appendLine(header)
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RETRY_WARNING"))
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RETRY_NODE"))
            appendLine("- ID: ${node.id}")
            appendLine("- Description: ${node.description}")
            node.hint?.let { appendLine("- Hint: ${it.name.lowercase()}") }
            appendLine()
            appendLine("## Input Data (truncated to $truncatedCount items)")
            // The JSON text is cut at 3000 chars and may end mid-element. The item count in the
            // heading is the array size, not the number of items that survive this cut.
            appendLine(truncatedInput.toString().take(3_000))
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RESPONSE"))
            appendLine()
            appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RETRY_CRITICAL"))
        }
    }

    /**
     * Writes nothing, not even the header, when the context has no variables.
     */
    private fun appendContextVariables(sb: StringBuilder, context: HlwContext) {
        if (context.variables.isNotEmpty()) {
            sb.appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_CONTEXT_VARS_ALL"))
            for ((key, value) in context.variables) {
                val preview = value.toString()
                // A 5000-char value becomes its first 2000 chars plus "... (truncated, 5000 chars
                // total)". Shorter values pass through unchanged.
                val truncated = if (preview.length > 2000) {
                    preview.take(2000) + "... (truncated, ${preview.length} chars total)"
                } else preview
                sb.appendLine("- $key: $truncated")
            }
            sb.appendLine()
        }
    }

    /**
     * Append relevant context variables to the prompt.
     *
     * Collects variables from these sources:
     * 1. node.input — exact match, with fuzzy fallback
     * 2. variableHint — scan text for mentioned variable names
     * 3. pool_* variables — when nothing else was found
     * 4. all variables — when inside an iteration
     *
     * Fuzzy match: LLM uses simplified names like "userIndex"
     * but context has domain-specific names like "blog_user_userIndex".
     */
    private fun appendRelevantVariables(
        sb: StringBuilder,
        nodeInput: String?,
        context: HlwContext,
        variableHint: String?
    ) {
        val relevantVars = mutableMapOf<String, JsonElement>()

        // 1. Try to find the input variable (exact or fuzzy)
        nodeInput?.let { input ->
            val value = context.variables[input]
            if (value != null) {
                relevantVars[input] = value
            } else {
                val inputLower = input.lowercase()
                val fuzzyMatch = context.variables.entries
                    .firstOrNull { (key, _) ->
                        val keyLower = key.lowercase()
                        // First entry in the map's iteration order wins, so with several
                        // candidates the result depends on insertion order. "userIndex" matches
                        // "blog_user_userIndex" via the suffix test. The reverse test also lets a
                        // short key such as "index" match the input "userIndex".
                        keyLower.endsWith(inputLower) ||
                            inputLower.endsWith(keyLower) ||
                            keyLower.endsWith("_$inputLower") ||
                            keyLower.contains("_${inputLower}_")
                    }
                if (fuzzyMatch != null) {
                    // The value is stored under the name the node asked for, not the matched key,
                    // so the prompt shows the name the node uses.
                    relevantVars[input] = fuzzyMatch.value
                    println("[HLW-PROMPT] Fuzzy variable match: '$input' → '${fuzzyMatch.key}'")
                }
            }
        }

        // 2. Scan variableHint for mentioned variable names
        variableHint?.let { text ->
            val varPattern = Regex("""\b([a-zA-Z]\w*(?:[A-Z_]\w*)+)\b""")
            for (match in varPattern.findAll(text)) {
                val varName = match.groupValues[1]
                // Names already taken in step 1 are not overwritten. The containsKey check is what
                // lets the `!!` below hold.
                if (varName !in relevantVars && context.variables.containsKey(varName)) {
                    relevantVars[varName] = context.variables[varName]!!
                }
            }
        }

        // 3. If nothing found yet, auto-include non-empty pool_* variables
        if (relevantVars.isEmpty()) {
            for ((key, value) in context.variables) {
                if (key.startsWith("pool_") && value is JsonArray && value.size > 0) {
                    relevantVars[key] = value
                }
            }
        }

        // 4. If we're in an iterate body (iteration != null),
        //    include ALL variables to avoid missing context
        if (context.iteration != null) {
            for ((key, value) in context.variables) {
                if (key !in relevantVars) {
                    relevantVars[key] = value
                }
            }
        }

        // With nothing collected, no section header is written at all.
        if (relevantVars.isNotEmpty()) {
            sb.appendLine(GovernorPrompt.Companion.loadSection("hlw-prompt-sections", "HP_CONTEXT_VARS"))
            for ((key, value) in relevantVars) {
                sb.appendLine("- $key: $value")
            }
            sb.appendLine()
        }
    }
}
