/*
 * Checks an HLW workflow model for structural errors and returns them as a list of
 * ValidationIssue, printing non-blocking warnings to stdout along the way. validate runs a fixed
 * sequence: top-level field checks, then collecting every node id (including those inside Repeat
 * bodies) to find duplicates and to build the id set that Decide targets are resolved against,
 * then hyphen checks on variable names, recursive per-node checks, and finally input and output
 * name checks. A separate warning pass gathers every declared variable name and scans Act
 * descriptions for short unknown {var} references; those warnings never enter the returned list.
 * No state survives between calls; each call builds its own lists.
 */
package io.soltemex.hlw.validation

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.model.WorkflowInput
import io.soltemex.hlw.model.WorkflowOutput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * SoltemexWorkflow Model Validator
 *
 * HLW 모델의 구조적 무결성을 검증한다.
 */
object WorkflowValidator {

    /**
     * Must match the whole normalized string: accepted forms are "skip", "abort", "retry",
     * "retry:3", and "retry" or "retry:<n>" followed by " then skip|decide|abort". "decide" is
     * allowed only after a retry, never on its own.
     */
    private val ON_ERROR_PATTERN = Regex("^(retry(:\\d+)?(\\s+then\\s+(skip|decide|abort))?|skip|abort)$")

    /**
     * 정규화: onError 변형을 표준 형식으로 변환.
     *
     * - "retry: 2 then skip" → "retry:2 then skip"
     * - "retry:3, then abort" → "retry:3 then abort"
     * - "retry: 3" → "retry:3"
     * - 기타 whitespace 정리
     */
    fun normalizeOnError(onError: String): String = onError.trim()
        .replace(Regex("retry:\\s+"), "retry:")          // "retry: 2" → "retry:2"
        .replace(Regex(",\\s*then\\s+"), " then ")        // ", then " → " then "
        .replace(Regex(",\\s*(skip|decide|abort)"), " then $1")  // ", skip" → " then skip"
        .replace(Regex("\\s+"), " ")                      // normalize whitespace
        .let {
            // continue → skip, stop → abort, retry → retry:2
            when {
                // The alias mapping applies only when the entire cleaned string equals the alias,
                // so "stop" becomes "abort" but "retry:2 then stop" is left as is and fails
                // ON_ERROR_PATTERN. Trace of the replacement chain: "retry: 3, then abort" becomes
                // "retry:3, then abort", and then ", then " collapses to " then ", giving "retry:3
                // then abort".
                it == "continue" -> "skip"
                it == "stop" -> "abort"
                // ON_ERROR_PATTERN already accepts a bare "retry", so this rewrite only changes
                // the value returned to callers of this public function; validateNodes uses the
                // result just for matching.
                it == "retry" -> "retry:2"
                else -> it
            }
        }

    /**
     * Validates a SoltemexWorkflow
     *
     * @return List of validation issues (empty = valid)
     */
    fun validate(workflow: HlwWorkflow): List<ValidationIssue> {
        // The node count is for top-level nodes only; nodes nested in Repeat bodies are not
        // included.
        println("[HlwValidator.validate] ENTER id='${workflow.id}' name='${workflow.name}' nodes=${workflow.nodes.size}")
        // Every check appends to this list rather than returning early, so a single call reports
        // all errors it finds.
        val issues = mutableListOf<ValidationIssue>()

        // 1. Top-level checks
        if (workflow.id.isBlank()) {
            issues.add(ValidationIssue("workflow.id", "Workflow id must not be blank"))
        }
        if (workflow.name.isBlank()) {
            issues.add(ValidationIssue("workflow.name", "Workflow name must not be blank"))
        }
        // Later steps still run on an empty list; they simply find nothing to report.
        if (workflow.nodes.isEmpty()) {
            issues.add(ValidationIssue("workflow.nodes", "Workflow must have at least one node"))
        }

        // 2. Collect all node IDs
        val allNodeIds = mutableListOf<String>()
        // collectNodeIds descends into Repeat bodies, so a duplicate is caught even when the two
        // nodes sit at different nesting levels.
        collectNodeIds(workflow.nodes, allNodeIds)

        // 3. Duplicate id check
        val duplicates = allNodeIds
            .groupingBy { it }
            .eachCount()
            .filter { it.value > 1 }
        // Each duplicated id yields one issue however often it repeats; an id that appears three
        // times still produces a single entry.
        for ((id, _) in duplicates) {
            issues.add(ValidationIssue("node.id", "Duplicate node id: '$id'"))
        }

        // The flattened set lets a Decide branch target a node at any nesting depth; a duplicated
        // id collapses to one entry and still counts as existing.
        val uniqueIds = allNodeIds.toSet()

        // 4. Validate variable names (no hyphens)
        checkVariableNameHyphens(workflow.nodes, "nodes", issues)

        // 5. Validate nodes recursively
        validateNodes(workflow.nodes, uniqueIds, "nodes", issues)

        // 6. Validate inputs
        validateInputs(workflow.inputs, issues)

        // 7. Validate outputs
        validateOutputs(workflow.outputs, issues)

        // 8. Semantic warnings (non-blocking)
        printWarnings(workflow)

        // Only errors are summarised here; warnings were already printed by printWarnings and are
        // not counted.
        if (issues.isEmpty()) {
            println("[HlwValidator.validate] ✓ ALL PASS — no errors")
        } else {
            println("[HlwValidator.validate] ✗ ${issues.size} error(s):")
            issues.forEach { println("  - ${it.path}: ${it.message}") }
        }
        // An empty list means the workflow is valid; isValid depends on exactly this.
        return issues
    }

    /**
     * Convenience: returns true if validation passes
     */
    fun isValid(workflow: HlwWorkflow): Boolean = validate(workflow).isEmpty()

    // ----- Warning-level checks -----

    /**
     * Semantic warning checks — non-blocking.
     * Prints warnings to stdout only.
     */
    private fun printWarnings(workflow: HlwWorkflow) {
        // Warnings stay local and are dropped after printing, so callers of validate never receive
        // them.
        val warnings = mutableListOf<ValidationIssue>()

        // Check: variables used in descriptions that aren't defined
        checkVariableNames(workflow, warnings)

        // Print all warnings
        for (w in warnings) {
            // Printed with a prefix distinct from validate's own log lines, so they can be told
            // apart in the output.
            println("[HLW-VALIDATE-WARN] ${w.path}: ${w.message}")
        }
    }

    /**
     * Check for unknown {variable} references in Act descriptions.
     * Variables that aren't workflow inputs, node outputs, or Repeat 'as' variables
     * and don't match known external patterns are flagged as warnings.
     *
     * Uses heuristic: only flags variables that look like corruption artifacts
     * (very short names like 'a', 't').
     */
    private fun checkVariableNames(workflow: HlwWorkflow, warnings: MutableList<ValidationIssue>) {
        // Collect all valid variable names: inputs + all node outputs + as variables
        val validVars = mutableSetOf<String>()
        // Names are gathered from the whole workflow regardless of position, so a description that
        // mentions an output produced by a later node still counts as defined.
        for (input in workflow.inputs) validVars.add(input.name)
        collectOutputNames(workflow.nodes, validVars)
        collectAsVars(workflow.nodes, validVars)

        // Known external/env variables — these are NOT HLW workflow variables
        val knownExternalPatterns = listOf(
            Regex("^slack_.*$"),        // slack_token, slack_channel_id
            Regex(".*_token$"),          // any *_token
            Regex(".*_channel$"),        // any *_channel
            Regex(".*_id$"),             // any *_id
            Regex(".*_url$"),            // any *_url
            Regex(".*_key$"),            // any *_key
            Regex("^(skymall|skystock|wiiiv)_.*$")
        )

        // Scan Act nodes for {variable} references in description
        val varPattern = Regex("\\{([a-zA-Z_][a-zA-Z0-9_]*(?:\\.[a-zA-Z_][a-zA-Z0-9_]*)*)\\}")

        // Only Act nodes are scanned, both at top level and inside Repeat bodies; descriptions of
        // other node types are never checked.
        forEachActNode(workflow.nodes) { act, path ->
            val desc = act.description
            if (desc.isBlank()) return@forEachActNode

            // varPattern matches identifiers or dotted identifier paths inside braces, such as
            // {total} or {order.items}; text like {user-id} or { x } is not matched at all.
            varPattern.findAll(desc).forEach { match ->
                val varName = match.groupValues[1]
                // Extract root variable (for dot-path like "active_products.proceed")
                val rootVar = varName.split(".")[0]

                // Skip if it's a valid HLW variable
                if (rootVar in validVars || varName in validVars) return@forEach

                // Skip known external patterns
                if (knownExternalPatterns.any { it.matches(rootVar) }) return@forEach

                // Flag suspicious short variable names (likely corruption)
                if (rootVar.length <= 2) {
                    // Only roots of one or two characters are warned about, and only after the
                    // external patterns fail to match. For example, {t} warns, {ab.c} warns on
                    // root "ab", {a_id} is skipped via the _id pattern, and an unknown {totals}
                    // passes silently.
                    warnings.add(ValidationIssue(
                        "$path.description",
                        "Suspicious short variable '{$varName}' in description — may be LLM corruption artifact"
                    ))
                }
            }
        }
    }

    /** Collect 'as' variable names from Repeat nodes (recursive) */
    private fun collectAsVars(nodes: List<HlwNode>, out: MutableSet<String>) {
        for (node in nodes) {
            when (node) {
                is HlwNode.Repeat -> {
                    // A Repeat adds its loop variable and then recurses, so variables of nested
                    // loops are included as well.
                    node.asVar?.let { out.add(it) }
                    collectAsVars(node.body, out)
                }
                else -> {}
            }
        }
    }

    /** Collect output variable names from all nodes (recursive) */
    private fun collectOutputNames(nodes: List<HlwNode>, out: MutableSet<String>) {
        for (node in nodes) {
            when (node) {
                is HlwNode.Act -> node.output?.let { out.add(it) }
                is HlwNode.Observe -> node.output?.let { out.add(it) }
                is HlwNode.Decide -> {} // Decide has no output
                is HlwNode.Transform -> node.output?.let { out.add(it) }
                is HlwNode.Repeat -> {
                    // A Repeat contributes both its own output and every output produced inside
                    // its body.
                    node.output?.let { out.add(it) }
                    collectOutputNames(node.body, out)
                }
                is HlwNode.SubWorkflow -> {
                    // The mapping's values are collected, not its keys; these are the names the
                    // sub-workflow's results take in this workflow.
                    for (v in node.outputMapping.values) out.add(v)
                }
                else -> {}
            }
        }
    }

    /** Iterate Act nodes recursively */
    private fun forEachActNode(nodes: List<HlwNode>, path: String = "nodes", action: (HlwNode.Act, String) -> Unit) {
        // Paths built here look like nodes[1].body[0], without the "(id)" suffix that
        // validateNodes adds, so warning paths and error paths differ in form.
        for ((index, node) in nodes.withIndex()) {
            val nodePath = "$path[$index]"
            when (node) {
                is HlwNode.Act -> action(node, nodePath)
                is HlwNode.Repeat -> forEachActNode(node.body, "$nodePath.body", action)
                else -> {}
            }
        }
    }

    // ----- Private helpers -----

    private fun collectNodeIds(nodes: List<HlwNode>, out: MutableList<String>) {
        for (node in nodes) {
            // The parent id is added before its body is visited, giving depth-first order.
            out.add(node.id)
            if (node is HlwNode.Repeat) {
                collectNodeIds(node.body, out)
            }
        }
    }

    /**
     * Paths take the form nodes[0](fetch).body[2](save), so every issue names both the position
     * and the id of its node. Recursion happens only through Repeat bodies.
     */
    private fun validateNodes(
        nodes: List<HlwNode>,
        allNodeIds: Set<String>,
        path: String,
        issues: MutableList<ValidationIssue>
    ) {
        for ((index, node) in nodes.withIndex()) {
            val nodePath = "$path[$index](${node.id})"

            // Every node: description must not be blank
            if (node.description.isBlank()) {
                // Applies to every node type, before any type-specific checks.
                issues.add(ValidationIssue("$nodePath.description", "Node description must not be blank"))
            }

            // Every node: onError format (with normalization)
            node.onError?.let { raw ->
                val normalized = normalizeOnError(raw)
                // The raw value, not the normalized one, is quoted in the message so the author
                // sees what they actually wrote.
                if (!ON_ERROR_PATTERN.matches(normalized)) {
                    issues.add(ValidationIssue(
                        "$nodePath.onError",
                        "Invalid onError format: '$raw'. Expected: retry:<n>, retry:<n> then skip|decide, skip, abort"
                    ))
                }
            }

            // Type-specific checks
            when (node) {
                is HlwNode.Input -> {
                    if (node.fields.isEmpty()) {
                        issues.add(ValidationIssue("$nodePath.fields", "Input node must have at least one field"))
                    }
                    // The comparison is case-sensitive, so a type such as "Text" is reported as
                    // unknown.
                    val validTypes = setOf("text", "number", "select", "radio", "checkbox", "date", "datetime", "email", "url", "textarea")
                    for ((fi, field) in node.fields.withIndex()) {
                        if (field.name.isBlank()) {
                            issues.add(ValidationIssue("$nodePath.fields[$fi].name", "Input field name must not be blank"))
                        }
                        if (field.type !in validTypes) {
                            issues.add(ValidationIssue("$nodePath.fields[$fi].type", "Unknown input field type: '${field.type}'. Valid types: $validTypes"))
                        }
                        // A missing options list and an empty one are treated the same way.
                        if (field.type in setOf("select", "radio") && (field.options == null || field.options.isEmpty())) {
                            issues.add(ValidationIssue("$nodePath.fields[$fi].options", "Input field type '${field.type}' requires options"))
                        }
                        // The bounds are compared only for number fields and only when both are
                        // present; min 5 with max 5 passes, while min 6 with max 5 is flagged.
                        if (field.type == "number" && field.min != null && field.max != null && field.min > field.max) {
                            issues.add(ValidationIssue("$nodePath.fields[$fi].min/max", "Input field min (${field.min}) must not exceed max (${field.max})"))
                        }
                        if (field.pattern != null) {
                            // The Regex is built only to test whether the pattern compiles; the
                            // compiled object is discarded.
                            try { Regex(field.pattern) } catch (_: Exception) {
                                issues.add(ValidationIssue("$nodePath.fields[$fi].pattern", "Invalid regex pattern: '${field.pattern}'"))
                            }
                        }
                    }
                }

                is HlwNode.Decide -> {
                    if (node.branches.isEmpty()) {
                        issues.add(ValidationIssue("$nodePath.branches", "Decide node must have at least one branch"))
                    }
                    for ((key, targetId) in node.branches) {
                        // "end" is a reserved target that needs no node; any other target must
                        // appear in the flattened id set.
                        if (targetId != "end" && targetId !in allNodeIds) {
                            issues.add(ValidationIssue("$nodePath.branches.$key", "Branch '$key' references non-existent node: '$targetId'"))
                        }
                    }
                    // Validate convergeAt if present
                    node.convergeAt?.let { cid ->
                        if (cid != "end" && cid !in allNodeIds) {
                            issues.add(ValidationIssue("$nodePath.convergeAt", "convergeAt references non-existent node: '$cid'"))
                        }
                    }
                    // Branch key length check (dynamic value detection)
                    for (key in node.branches.keys) {
                        // Each over-long key is reported with only its first 50 characters shown.
                        if (key.length > 50) {
                            issues.add(ValidationIssue("$nodePath.branches.$key",
                                "Branch key exceeds 50 chars (likely a dynamic value): '${key.take(50)}...'"))
                        }
                    }
                }

                is HlwNode.Repeat -> {
                    // A null value and a blank value are reported the same way, for both 'over'
                    // and 'as'.
                    if (node.over.isNullOrBlank()) {
                        issues.add(ValidationIssue("$nodePath.over", "Repeat node 'over' must not be blank"))
                    }
                    if (node.asVar.isNullOrBlank()) {
                        issues.add(ValidationIssue("$nodePath.as", "Repeat node 'as' must not be blank"))
                    }
                    // Even when the body is empty, validateNodes is still called below; with
                    // nothing to visit it adds nothing.
                    if (node.body.isEmpty()) {
                        issues.add(ValidationIssue("$nodePath.body", "Repeat node must have at least one body node"))
                    }
                    // Recurse into body
                    validateNodes(node.body, allNodeIds, "$nodePath.body", issues)
                }

                is HlwNode.SubWorkflow -> {
                    // Only the reference is checked here; the sub-workflow itself is not loaded or
                    // validated.
                    if (node.workflowRef.isBlank()) {
                        issues.add(ValidationIssue("$nodePath.workflowRef", "SubWorkflow node 'workflowRef' must not be blank"))
                    }
                }

                is HlwNode.Act -> {
                    // step.type validation: accept all at runtime, warn at validate time
                    node.step?.let { step ->
                        val stepType = step["type"]?.jsonPrimitive?.contentOrNull
                        // A missing "type" key or a JSON null both leave stepType null, which
                        // skips the known-type warning.
                        if (stepType != null) {
                            // Upper- and lowercase spellings are listed separately, so a
                            // mixed-case value such as "Api_Call" draws the printed warning. It is
                            // never added to issues.
                            val knownTypes = setOf(
                                "API_CALL", "FILE_WRITE", "FILE_READ", "FILE_COPY",
                                "FILE_MOVE", "FILE_DELETE", "FILE_MKDIR", "COMMAND",
                                "PLUGIN", "NOOP", "SWISS_KNIFE",
                                "api_call", "file_write", "file_read", "file_copy",
                                "file_move", "file_delete", "file_mkdir", "command",
                                "plugin", "noop", "swiss_knife"
                            )
                            if (stepType !in knownTypes) {
                                // Warning-level: log but don't reject (runtime normalizes)
                                println("[HLW-VALIDATE] ⚠ Act '${node.id}' has non-standard step.type: '$stepType' (will be normalized at runtime)")
                            }
                        }

                        // PLUGIN pluginId check: warning only, runtime can infer
                        val sp = step["params"] as? JsonObject
                        // The uppercase comparison makes "plugin", "Plugin" and "PLUGIN" all
                        // count. The check is skipped when params is absent or is not an object.
                        if (stepType?.uppercase() == "PLUGIN" && sp != null) {
                            val pluginId = sp["pluginId"]?.jsonPrimitive?.contentOrNull
                            if (pluginId.isNullOrBlank()) {
                                println("[HLW-VALIDATE] ⚠ Act '${node.id}' PLUGIN step missing pluginId (will be inferred from description at runtime)")
                            }
                        }

                        // API_CALL url check: reported as an error
                        val params = step["params"] as? JsonObject
                        // This is the only Act check that reports an error.
                        // {"type":"api_call","params":{}} yields an issue, but {"type":"api_call"}
                        // with no params yields none.
                        if (stepType?.uppercase() == "API_CALL" && params != null) {
                            val url = params["url"]?.jsonPrimitive?.contentOrNull
                            if (url.isNullOrBlank()) {
                                issues.add(ValidationIssue("$nodePath.step.params.url", "API_CALL step requires 'url' parameter"))
                            }
                        }
                    }
                }

                // Observe, Transform — default checks only (already done above)
                else -> {}
            }
        }
    }

    /**
     * output/as/over 변수명 하이픈 검출
     * HLW 변수명에 하이픈은 금지.
     */
    private fun checkVariableNameHyphens(
        nodes: List<HlwNode>,
        path: String,
        issues: MutableList<ValidationIssue>
    ) {
        // Examines output, over and as; Decide, SubWorkflow and Input nodes contribute no output
        // here. Because validate runs this before validateNodes, hyphen issues come earlier in the
        // returned list.
        for ((index, node) in nodes.withIndex()) {
            val nodePath = "$path[$index](${node.id})"

            // output 필드 하이픈 검사
            val outputField: String? = when (node) {
                is HlwNode.Observe -> node.output
                is HlwNode.Transform -> node.output
                is HlwNode.Act -> node.output
                is HlwNode.Repeat -> node.output
                else -> null
            }
            if (outputField != null && outputField.contains('-')) {
                // The suggested name replaces every hyphen, so "order-list-v2" is suggested as
                // "order_list_v2".
                issues.add(ValidationIssue("$nodePath.output",
                    "Variable name '$outputField' contains hyphen — use underscores instead: '${outputField.replace('-', '_')}'"))
            }

            // Repeat over/as 필드 하이픈 검사
            if (node is HlwNode.Repeat) {
                // A null 'over' is skipped here; validateNodes reports it separately as blank.
                node.over?.let { over ->
                    if (over.contains('-')) {
                        issues.add(ValidationIssue("$nodePath.over",
                            "Variable name '$over' contains hyphen — use underscores"))
                    }
                }
                // The same applies to a null 'as'.
                node.asVar?.let { asVar ->
                    if (asVar.contains('-')) {
                        issues.add(ValidationIssue("$nodePath.as",
                            "Variable name '$asVar' contains hyphen — use underscores"))
                    }
                }
                // body 재귀
                checkVariableNameHyphens(node.body, "$nodePath.body", issues)
            }
        }
    }

    private fun validateInputs(inputs: List<WorkflowInput>, issues: MutableList<ValidationIssue>) {
        val inputNames = mutableSetOf<String>()
        // Blank names are also added to the set, so a second blank name is reported both as blank
        // and as a duplicate.
        for ((index, input) in inputs.withIndex()) {
            if (input.name.isBlank()) {
                issues.add(ValidationIssue("inputs[$index].name", "Workflow input name must not be blank"))
            }
            // Only the second and later occurrences are flagged, each at its own index; for names
            // ["a", "b", "a"], the issue lands on inputs[2].
            if (input.name in inputNames) {
                issues.add(ValidationIssue("inputs[$index].name", "Duplicate workflow input name: '${input.name}'"))
            }
            inputNames.add(input.name)
        }
    }

    /**
     * Outputs follow the same rules as inputs: blank names are flagged and repeats are reported at
     * the index of each later occurrence.
     */
    private fun validateOutputs(outputs: List<WorkflowOutput>, issues: MutableList<ValidationIssue>) {
        val outputNames = mutableSetOf<String>()
        for ((index, output) in outputs.withIndex()) {
            if (output.name.isBlank()) {
                issues.add(ValidationIssue("outputs[$index].name", "Workflow output name must not be blank"))
            }
            // For names ["x", "x", "x"], outputs[1] and outputs[2] each get an issue, while
            // outputs[0] does not.
            if (output.name in outputNames) {
                issues.add(ValidationIssue("outputs[$index].name", "Duplicate workflow output name: '${output.name}'"))
            }
            outputNames.add(output.name)
        }
    }
}
