package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNode

/**
 * NodeLayerPlanner — Node-level layer grouping for parallel execution.
 *
 * Groups nodes into layers where each layer contains nodes whose dependencies
 * are all in earlier layers. Handles interleaved compute/decide/observe patterns
 * by grouping by dependency satisfaction, not strict type separation.
 */
object NodeLayerPlanner {
    /**
     * Layers hold node indices. Nodes in one layer never depend on each other, and every
     * dependency sits in an earlier layer.
     */
    fun plan(nodes: List<HlwNode>): GraphAnalysis {
        if (nodes.isEmpty()) {
            // Empty input is not a sequential fallback; there are simply no layers.
            return GraphAnalysis(
                nodeLayers = emptyList(),
                isSequentialFallback = false,
                nodeDeps = emptyArray(),
                producers = emptyMap(),
                allProducers = emptyMap()
            )
        }

        val n = nodes.size

        // ═══════════════════════════════════════════════════
        // STEP 1: Producer Map — which nodeId produces which output
        // Build-first: ALL producers indexed before ANY consumer is analyzed
        // ═══════════════════════════════════════════════════

        val producers = mutableMapOf<String, Int>()    // LAST producer wins
        // producers keeps only the last index per name. allProducers keeps every index in
        // declaration order, so a name with several writers shows up here.
        val allProducers = mutableMapOf<String, MutableList<Int>>()  // ALL producers (for ambiguity)
        for (i in 0 until n) {
            // Index output
            if (nodes[i].output != null) {
                producers[nodes[i].output!!] = i
                allProducers.getOrPut(nodes[i].output!!) { mutableListOf() }.add(i)
            }
            // Index internal body outputs — Repeat body nodes produce throughout loop
            if (nodes[i] is HlwNode.Repeat) {
                val repeatNode = nodes[i] as HlwNode.Repeat
                // Body outputs map to the Repeat's own index, so a consumer of any body value
                // waits for the whole Repeat.
                indexOutputs(repeatNode.body, i, producers, allProducers)
                // Also index Repeat's own node ID as implicit output
                if (repeatNode.output == null && !producers.containsKey(repeatNode.id)) {
                    // The id is registered only if no earlier node claimed that name. A later node
                    // writing that name still overwrites it.
                    producers[repeatNode.id] = i
                    allProducers.getOrPut(repeatNode.id) { mutableListOf() }.add(i)
                }
            }
        }

        // ═══════════════════════════════════════════════════
        // STEP 2: Node Dependencies — which earlier nodes each node depends on
        // ═══════════════════════════════════════════════════

        val nodeDeps = Array(n) { mutableSetOf<Int>() }
        val decideTargets = Array<Set<Int>>(n) { emptySet() }

        // Every edge added below points from a higher index to a lower one.
        for (i in 0 until n) {
            val node = nodes[i]

            // Explicit input dependency
            if (node.input != null) {
                val producer = allProducers[node.input!!]?.lastOrNull { it < i }
                // Only earlier producers count. The latest writer before i is taken, so a writer
                // of the same name at or after i does not hide an earlier one.
                if (producer != null && producer < i) {
                    nodeDeps[i].add(producer)
                }
            }

            // Extract {placeholder} references from strings
            val placeholders = mutableSetOf<String>()
            collectPlaceholders(node.description, placeholders)

            when (node) {
                is HlwNode.Observe -> if (node.target != null) collectPlaceholders(node.target!!, placeholders)
                is HlwNode.Act -> if (node.target != null) collectPlaceholders(node.target!!, placeholders)
                else -> {}
            }

            // Bare reference detection — find known variable names (4+ chars) without braces
            val nodeDescsLower = node.description.lowercase()
            // This is a case-insensitive substring match on the description only; for example the
            // name "user" matches "Fetch Users". Names under 4 chars never match this way.
            for ((varName, idxs) in allProducers) {
                val producerIdx = idxs.lastOrNull { it < i } ?: continue
                if (varName.length >= 4 && !nodeDeps[i].contains(producerIdx)) {
                    if (nodeDescsLower.contains(varName.lowercase())) {
                        placeholders.add(varName)
                    }
                }
            }

            // Resolve placeholders to producer nodes
            for (ph in placeholders) {
                val producer = allProducers[ph]?.lastOrNull { it < i }
                if (producer != null && producer < i) {
                    nodeDeps[i].add(producer)
                }
            }

            // Repeat.over dependency
            if (node is HlwNode.Repeat && node.over != null) {
                val producer = allProducers[node.over!!]?.lastOrNull { it < i }
                if (producer != null && producer < i) {
                    nodeDeps[i].add(producer)
                }
            }

            // SubWorkflow input mapping dependencies
            if (node is HlwNode.SubWorkflow) {
                for (inputName in node.inputMapping.keys) {
                    val producer = allProducers[inputName]?.lastOrNull { it < i }
                    if (producer != null && producer < i) {
                        nodeDeps[i].add(producer)
                    }
                }
            }

            // Decide targets depend on Decide
            if (node is HlwNode.Decide) {
                // The edge goes from the target back to this Decide. Targets at or before i, and
                // unknown ids (index -1), add nothing.
                val targetNodeIds = node.branches.values.toSet()
                for (targetId in targetNodeIds) {
                    val targetIdx = nodes.indexOfFirst { it.id == targetId }
                    if (targetIdx >= 0) decideTargets[i] = decideTargets[i] + targetIdx
                    if (targetIdx > i) {
                        nodeDeps[targetIdx].add(i)
                    }
                }
            }

            // Behavioral constraint: Act with output intent (sending to an external service)
            // depends on ALL previous nodes, so it runs in the last layer.
            if (node is HlwNode.Act && i > 0) {
                val descLower = node.description.lowercase()
                val idLower = node.id.lowercase()

                // 이름이 읽기 동사로 시작하면 강제 직렬 안 함
                val nameStartsWithRead = listOf("get-", "fetch-", "list-", "query-", "search-", "find-")
                    .any { idLower.startsWith(it) }

                // All checks are substrings, so a description mentioning "sender" or "email" also
                // counts as output.
                if (!nameStartsWithRead) {
                    val isOutputAct = descLower.contains("slack") || descLower.contains("send") ||
                        descLower.contains("mail") || descLower.contains("webhook") ||
                        descLower.contains("알림") || descLower.contains("전송") ||
                        idLower.contains("send") || idLower.contains("slack") ||
                        idLower.contains("mail") || idLower.contains("notify") ||
                        idLower.contains("alert")

                    if (isOutputAct) {
                        // This adds a dependency on every earlier index only. Later nodes that do
                        // not depend on this one can still land in the same or an earlier layer.
                        for (j in 0 until i) {
                            nodeDeps[i].add(j)
                        }
                        println("[HLW-PARALLEL] Output node '${node.id}' — forcing last layer (all deps)")
                    }
                }
            }
        }

        // ═══════════════════════════════════════════════════
        // STEP 3: Group into layers by dependency satisfaction
        // A node is ready when all its dependencies are in completed layers.
        // This handles interleaved patterns: [Input][Act,Observe,Act][Compute,Compute][Decide]
        // ═══════════════════════════════════════════════════

        val layers = mutableListOf<List<Int>>()
        val totalScheduled = BooleanArray(n)
        val remaining = n
        var scheduled = 0
        val fallbackIds = mutableListOf<Int>()

        // Each pass schedules at least the lowest-indexed ready node, so the loop ends within n
        // passes.
        while (scheduled < remaining) {
            val ready = mutableListOf<Int>()
            for (i in 0 until n) {
                if (!totalScheduled[i]) {
                    val deps = nodeDeps[i]
                    if (deps.all { totalScheduled[it] }) {
                        ready.add(i)
                    }
                }
            }

            // Each remaining node gets its own layer in index order, and the result is marked
            // sequential.
            if (ready.isEmpty()) {
                // Deadlock/cycle — fall back to sequential per layer
                for (i in 0 until n) {
                    if (!totalScheduled[i]) {
                        fallbackIds.add(i)
                        layers.add(listOf(i))
                        totalScheduled[i] = true
                        scheduled++
                    }
                }
                return GraphAnalysis(layers, true, fallbackIds, nodeDeps, producers, allProducers, decideTargets)
            }

            // Sub-batch: Gate nodes & body-mutating nodes must be sequential.
            val gateNodeIds = mutableListOf<Int>()
            val nonGateReady = mutableListOf<Int>()
            for (i in ready) {
                val node = nodes[i]
                // Nodes of these types never share a layer, not even with each other.
                if (node is HlwNode.Decide || node is HlwNode.Repeat ||
                    node is HlwNode.SubWorkflow || node is HlwNode.Input
                ) {
                    gateNodeIds.add(i)
                } else {
                    nonGateReady.add(i)
                }
            }

            // Within non-gate nodes: separate duplicate output writers
            val usedOutputs = mutableSetOf<String>()
            val parallelBatch = mutableListOf<Int>()
            val conflictBatch = mutableListOf<Int>()
            // The lowest index claims an output name for this pass, and other ready writers of
            // that name wait for a later pass. Example: nodes 2 and 5 both write "x", so 2 goes
            // now and 5 goes in a later layer.
            for (i in nonGateReady) {
                val output = nodes[i].output
                if (output != null && output in usedOutputs) {
                    conflictBatch.add(i)
                } else {
                    parallelBatch.add(i)
                    if (output != null) usedOutputs.add(output)
                }
            }

            // Sort by node index for deterministic execution order
            val gateSet = gateNodeIds.toSet()
            // A gate splits one pass into several layers. Example: ready [0 Act, 1 Decide, 2 Act]
            // gives layers [0], [1], [2].
            val allLayerBatch = (parallelBatch + gateNodeIds).sorted()

            // Emit ordered batches: parallel nodes grouped together,
            // gate/mutating nodes each get their own sequential batch.
            // Preserves declaration order: e.g. [Input, Input, Decide, ...].
            var parallelGroup = mutableListOf<Int>()
            for (i in allLayerBatch) {
                if (i in gateSet) {
                    // Flush accumulated parallel group
                    if (parallelGroup.isNotEmpty()) {
                        layers.add(parallelGroup.toList())
                        // scheduled counts nodes, not layers, so the loop stops once it reaches n.
                        for (idx in parallelGroup) { totalScheduled[idx] = true; scheduled++ }
                        parallelGroup = mutableListOf()
                    }
                    // Gate node runs alone
                    layers.add(listOf(i))
                    totalScheduled[i] = true; scheduled++
                } else {
                    parallelGroup.add(i)
                }
            }
            // Flush remaining parallel group
            if (parallelGroup.isNotEmpty()) {
                layers.add(parallelGroup.toList())
                for (idx in parallelGroup) { totalScheduled[idx] = true; scheduled++ }
            }
            // Note: conflictBatch nodes (duplicate output writers) stay unscheduled
            // and are picked up in a later iteration.
        }

        return GraphAnalysis(layers, false, fallbackIds, nodeDeps, producers, allProducers, decideTargets)
    }

    /** Index Repeat body sub-node outputs so producer lookup finds them */
    private fun indexOutputs(nodes: List<HlwNode>, parentRepeatIdx: Int, producers: MutableMap<String, Int>, allProducers: MutableMap<String, MutableList<Int>>) {
        for (node in nodes) {
            if (node.output != null) {
                // Nested bodies also map to the top-level Repeat index. A body Repeat's own id is
                // not registered.
                producers[node.output!!] = parentRepeatIdx
                allProducers.getOrPut(node.output!!) { mutableListOf() }.add(parentRepeatIdx)
            }
            // Recurse into nested Repeat body
            if (node is HlwNode.Repeat) {
                indexOutputs(node.body, parentRepeatIdx, producers, allProducers)
            }
        }
    }

    fun extractPlaceholders(text: String): Set<String> {
        val result = mutableSetOf<String>()
        collectPlaceholders(text, result)
        return result
    }

    fun collectPlaceholders(text: String, target: MutableSet<String>) {
        // This matches only word characters inside braces: "Hi {user_name}" gives user_name, "{a
        // b}" gives nothing, "{{x}}" gives x. Repeats collapse in the set.
        Regex("""\{(\w+)\}""").findAll(text).forEach {
            target.add(it.groupValues[1])
        }
    }
}
