package io.soltemex.hlw.normalize

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow

/**
 * HLW Normalizer
 *
 * Fixes mismatches between variable reference fields (node.input, node.over)
 * and actual variable pool keys (node.output, node.asVar).
 *
 * Strategy:
 * 1. Scan the entire workflow to build the "variable pool" from node.output and node.asVar values
 * 2. For each variable reference (node.input, node.over), check if it exists in the pool
 * 3. If not found, apply fuzzy matching (case-insensitive, plural/singular, alias)
 * 4. If a match is found, auto-correct and log
 * 5. If no match found, leave as-is
 */
object HlwNormalizer {

    /**
     * Suffix aliases mapped to a shared canonical suffix, checked in order.
     */
    private val suffixAliases = listOf(
        "records" to "record",
        "results" to "record",
        "entries" to "record",
        "elements" to "item",
        "items" to "item",
        "result" to "record",
        "entry" to "record",
        "element" to "item"
    )

    /**
     * A single correction applied during normalization.
     */
    data class Correction(
        val nodeId: String,
        val field: String,       // "input" or "over"
        val from: String,        // Original (incorrect) value
        val to: String           // Corrected value
    )

    /**
     * Result of normalization including the corrected workflow and any corrections applied.
     */
    data class NormalizationResult(
        val workflow: HlwWorkflow,
        val corrections: List<Correction>
    )

    /**
     * Normalize a workflow's variable references.
     *
     * Scans all nodes for variable pool keys (output, asVar), then checks
     * all references (input, over) for mismatches and auto-corrects them.
     */
    fun normalize(workflow: HlwWorkflow): NormalizationResult {
        // Step 1: Build variable pool from node.output and node.asVar
        val variablePool = collectVariables(workflow.nodes)
        // With an empty pool no reference can match, so the workflow is returned untouched and
        // nothing is logged.
        if (variablePool.isEmpty()) {
            return NormalizationResult(workflow, emptyList())
        }

        // Shared by all recursive calls; corrections are appended in traversal order, nested
        // bodies included.
        val corrections = mutableListOf<Correction>()

        // Step 2-4: Normalize all node references
        val normalizedNodes = workflow.nodes.map { node ->
            normalizeNode(node, variablePool, corrections)
        }

        if (corrections.isEmpty()) {
            println("[HLW-NORMALIZE] HlwNormalizer: no corrections needed (${variablePool.size} vars in pool)")
        } else {
            println("[HLW-NORMALIZE] HlwNormalizer: ${corrections.size} corrections applied (${variablePool.size} vars in pool)")
        }

        return NormalizationResult(
            workflow = workflow.copy(nodes = normalizedNodes),
            corrections = corrections
        )
    }

    /**
     * Recursively collect all variable names from node.output and node.asVar.
     */
    private fun collectVariables(nodes: List<HlwNode>): Set<String> {
        val vars = mutableSetOf<String>()
        for (node in nodes) {
            // The pool is flat: names from every nesting depth and position count, whatever the
            // scope of the reference.
            if (!node.output.isNullOrBlank()) vars.add(node.output!!)
            when (node) {
                is HlwNode.Repeat -> {
                    if (!node.asVar.isNullOrBlank()) vars.add(node.asVar)
                    vars.addAll(collectVariables(node.body))
                }
                else -> {}
            }
        }
        return vars
    }

    /**
     * Normalize a single node's variable references.
     */
    private fun normalizeNode(
        node: HlwNode,
        variablePool: Set<String>,
        corrections: MutableList<Correction>
    ): HlwNode {
        // Normalize node.input
        val normalizedInput = resolveReference(
            nodeId = node.id,
            fieldName = "input",
            value = node.input,
            variablePool = variablePool,
            corrections = corrections
        )

        // Type-specific references
        return when (node) {
            is HlwNode.Observe -> {
                if (normalizedInput != node.input) node.copy(input = normalizedInput)
                else node
            }
            is HlwNode.Transform -> {
                if (normalizedInput != node.input) node.copy(input = normalizedInput)
                else node
            }
            is HlwNode.Decide -> {
                if (normalizedInput != node.input) node.copy(input = normalizedInput)
                else node
            }
            is HlwNode.Act -> {
                if (normalizedInput != node.input) node.copy(input = normalizedInput)
                else node
            }
            is HlwNode.Repeat -> {
                // Normalize node.over (only the part before the first '.')
                val normalizedOver = if (!node.over.isNullOrBlank()) {
                    // Only the root variable is resolved; any field path after the first dot is
                    // kept verbatim. Example: "SearchResults.total" with pool variable
                    // "search_records" becomes "search_records.total".
                    val baseOver = node.over!!.substringBefore(".")
                    val resolvedBase = resolveReference(
                        nodeId = node.id,
                        fieldName = "over",
                        value = baseOver,
                        variablePool = variablePool,
                        corrections = corrections
                    )
                    // A blank base (an "over" starting with ".") comes back unchanged, so the
                    // original "over" is kept.
                    if (resolvedBase != null && resolvedBase != baseOver) {
                        if (node.over!!.contains(".")) {
                            resolvedBase + "." + node.over!!.substringAfter(".")
                        } else {
                            resolvedBase
                        }
                    } else {
                        node.over
                    }
                } else {
                    node.over
                }

                // Recurse into body
                val normalizedBody = node.body.map { child ->
                    normalizeNode(child, variablePool, corrections)
                }

                // Unchanged children are returned as the same instances, so list equality holds
                // and the node is copied only when something changed.
                if (normalizedInput != node.input || normalizedOver != node.over || normalizedBody != node.body) {
                    node.copy(input = normalizedInput, over = normalizedOver, body = normalizedBody)
                } else {
                    node
                }
            }
            else -> node
        }
    }

    /**
     * Resolve a variable reference against the pool.
     *
     * 1. Exact match → return as-is
     * 2. Fuzzy match → return corrected value, log correction
     * 3. No match → return original
     */
    private fun resolveReference(
        nodeId: String,
        fieldName: String,
        value: String?,
        variablePool: Set<String>,
        corrections: MutableList<Correction>
    ): String? {
        // Null or blank references are returned as they are and never recorded as corrections.
        if (value.isNullOrBlank()) return value

        // Exact match
        if (value in variablePool) return value

        // Fuzzy match
        val fuzzyMatch = findFuzzyMatch(value, variablePool)
        if (fuzzyMatch != null) {
            // Only fuzzy matches are recorded; exact matches and unmatched names leave no entry.
            corrections.add(Correction(nodeId, fieldName, value, fuzzyMatch))
            println("[HLW-NORMALIZE] Node '$nodeId' $fieldName: '$value' → '$fuzzyMatch' (fuzzy match)")
            return fuzzyMatch
        }

        // No match — return original
        return value
    }

    /**
     * Fuzzy matching against variable pool.
     *
     * Transformations applied (in order):
     * 1. Case-insensitive comparison
     * 2. Underscore/camelCase normalization (search_results↔searchResults)
     * 3. Suffix aliases and plural/singular normalization (records↔record, items↔item, etc.)
     */
    private fun findFuzzyMatch(value: String, pool: Set<String>): String? {
        val canonical = canonicalize(value)
        // A name with no letters or digits, such as "___", would otherwise match every pool
        // variable whose canonical form is also empty.
        if (canonical.isEmpty()) return null

        // Exact canonical match
        val canonicalMatches = pool.filter { poolVar ->
            canonicalize(poolVar) == canonical
        }

        // If exactly one match, return it
        if (canonicalMatches.size == 1) return canonicalMatches.first()

        // Otherwise the match is missing or ambiguous
        return null
    }

    /**
     * Normalize a variable name to canonical form.
     *
     * - Lowercase
     * - Remove all characters other than a-z and 0-9
     * - Map known suffix aliases to a shared suffix
     * - Otherwise singularize common plural forms
     */
    fun canonicalize(name: String): String {
        var s = name.lowercase()
            .replace(Regex("[^a-z0-9]"), "")
        if (s.isEmpty()) return s

        // Suffix aliases: results → record, entries → record, items → item, ...
        for ((suffix, replacement) in suffixAliases) {
            // Order matters: each plural alias precedes its singular, so "results" is not caught
            // as "result" plus "s". The length check leaves a name that is only the suffix to
            // singularization below. Example: "searchResults" and "search_records" both become
            // "searchrecord".
            if (s.endsWith(suffix) && s.length > suffix.length) {
                return s.substring(0, s.length - suffix.length) + replacement
            }
        }

        // Singularize common patterns
        s = when {
            // The length check keeps a bare "ies" unchanged; "categories" becomes "category".
            s.endsWith("ies") && s.length > 3 -> s.dropLast(3) + "y"    // categories → category
            // Words ending in "ss", such as "address", must not lose their final "s".
            s.endsWith("ss") -> s                                        // address (no change)
            // Names of two characters or fewer keep their "s", so "is" and "us" are untouched.
            s.endsWith("s") && s.length > 2 -> s.dropLast(1)            // users → user
            else -> s
        }

        return s
    }
}
