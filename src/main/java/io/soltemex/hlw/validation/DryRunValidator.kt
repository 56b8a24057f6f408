/*
 * Statically checks an HLW workflow's node list for structural and data-flow problems before it
 * runs, without calling an LLM, and returns a ValidationResult. validate calls
 * NodeLayerPlanner.plan once, then hands the plan's producer maps and DECIDE targets to private
 * checks that append to two shared lists. Issues make the workflow invalid and withhold the layer
 * plan, while warnings are printed and returned but never block. Whether a reference comes too
 * late is judged by node positions in the list, not by layers. REPEAT bodies are inspected only
 * one level deep, and no state is kept between calls.
 */
package io.soltemex.hlw.validation

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.runner.NodeLayerPlanner

/**
 * Dry Run Validator
 *
 * 하네스 규칙 기반 정적 검증. LLM 호출 없음.
 * NODE_LAYER_PLANNER의 결과를 재활용하여 추가 검증.
 *
 * 검증 항목:
 * 1. 순환 + 통합 정체 (Planner 재활용)
 * 2. 고아 노드 (경고만)
 * 3. DECIDE 타겟 유효성 + 방향성
 * 4. input 변수 생산자 (경고)
 * 5. 템플릿 {var} 생산자 (경고)
 * 6. REPEAT over 소스 유효성
 * 7. REPEAT 내부 참조 유효성
 */
object DryRunValidator {

    // 런타임 예약 변수
    private val RESERVED_VARS = setOf(
        "_repeat_results",
        "_iteration_index",
        "_iteration_total",
        "_iteration_item"
    )

    /**
     * An empty node list returns valid with no issues and never reaches the planner. Otherwise the
     * result is valid only when no error-level issue was found, and warnings never affect
     * validity.
     */
    fun validate(workflow: HlwWorkflow): ValidationResult {
        val nodes = workflow.nodes
        if (nodes.isEmpty()) return ValidationResult(valid = true, layers = emptyList(), issues = emptyList())

        // Issues decide validity; warnings are only reported and printed.
        val issues = mutableListOf<ValidationIssue>()
        val warnings = mutableListOf<ValidationIssue>()

        // workflow.inputs에서 선언된 변수명 수집
        val declaredInputVars = workflow.inputs.map { it.name }.toSet()

        // The planner runs once, and its fallbackIds, decideTargets, allProducers, producers and
        // nodeLayers feed every check below. The checks therefore rely on the planner's view of
        // which node produces each variable rather than recomputing it.
        val planResult = NodeLayerPlanner.plan(nodes)

        // --- 1. 순환 + 통합 정체 ---
        if (planResult.isSequentialFallback) {
            // fallbackIds are indices into nodes, mapped to ids so the message names the nodes
            // involved in the cycle.
            val nodeIds = planResult.fallbackIds.map { nodes[it].id }
            issues += ValidationIssue("workflow", "의존성 순환 감지: [${nodeIds.joinToString(", ")}]")
        }

        // --- 2. 고아 노드 (경고만) ---
        checkUnusedOutputs(nodes, planResult.decideTargets, planResult.allProducers, warnings)

        // --- 3. DECIDE 타겟 유효성 + 방향 ---
        checkDecideBranches(nodes, issues, warnings)

        // --- 4-5. input + 템플릿 변수 생산자 ---
        checkVariableProducers(nodes, declaredInputVars, planResult.producers, issues, warnings)

        // --- 6. REPEAT over 소스 ---
        // --- 7. REPEAT 내부 참조 ---
        checkRepeatNodes(nodes, declaredInputVars, planResult.allProducers, issues)

        // 레이어에 포함되지 않은 노드 확인
        val nodesInLayers = planResult.nodeLayers.flatten().toSet()
        // Any index absent from every layer is an error, e.g. five nodes planned as
        // [[0],[1,2],[4]] report nodes[3]'s id.
        val missingFromLayers = nodes.indices.filter { it !in nodesInLayers }
        if (missingFromLayers.isNotEmpty()) {
            val ids = missingFromLayers.map { nodes[it].id }
            issues += ValidationIssue(
                "workflow.layers",
                "레이어에 포함되지 않은 노드: [${ids.joinToString(", ")}]"
            )
        }

        // --- 결과 조립 ---
        val valid = issues.isEmpty()
        // Warnings are written to standard output here as well as returned in the result.
        if (warnings.isNotEmpty()) {
            println("[HLW-DRYRUN] Warnings: ${warnings.joinToString("; ") { "${it.path}: ${it.message}" }}")
        }

        // Layers are handed back only for a valid result and are null whenever an issue exists.
        return ValidationResult(
            valid = valid,
            layers = if (valid) planResult.nodeLayers else null,
            issues = issues,
            warnings = warnings
        )
    }

    // ================================================================
    // --- 고아 노드 (경고) ---
    // ================================================================

    private fun checkUnusedOutputs(
        nodes: List<HlwNode>,
        decideTargets: Array<Set<Int>>,
        varToNode: Map<String, List<Int>>,
        warnings: MutableList<ValidationIssue>
    ) {
        // With two nodes or fewer there is no position between the first and the last, so nothing
        // could be reported.
        if (nodes.size <= 2) return // INPUT + OUTPUT만 있으면 검증 불필요

        // DECIDE 분기 대상 인덱스
        val decideTargetSet = mutableSetOf<Int>()
        // Any node that a DECIDE can branch to is reached by control flow, so it is never reported
        // as orphaned even if nobody reads its output.
        for (decideSet in decideTargets) decideTargetSet.addAll(decideSet)

        // 소비되는 변수 수집
        val consumedVars = mutableSetOf<Int>() // varToNode에서 해석된 생산자 인덱스

        // Consumers are the top-level nodes plus the direct body nodes of top-level REPEATs;
        // deeper nesting is not scanned. A reference marks every producer index of that name, so
        // if two nodes produce the same variable, both count as consumed once anything reads it.
        for (node in nodes + nodes.filterIsInstance<HlwNode.Repeat>().flatMap { it.body }) {
            node.input?.let { consumeInputVar(varToNode, consumedVars, it) }
            for (ref in NodeLayerPlanner.extractPlaceholders(node.description)) {
                consumeInputVar(varToNode, consumedVars, ref)
            }
            // For REPEAT over, the whole dotted name is used when it is itself a produced
            // variable, otherwise only the part before the first dot, so "api_scan.routes" counts
            // as consuming "api_scan".
            when (node) {
                is HlwNode.Repeat -> node.over?.let { consumeInputVar(varToNode, consumedVars, if (it in varToNode) it else it.substringBefore(".")) }
                is HlwNode.Act -> {
                    // step 내부의 템플릿 참조 수집
                    node.step?.let { step ->
                        val stepStr = step.toString()
                        // step is scanned through its toString form, so placeholders are found
                        // wherever they appear in that string representation.
                        for (ref in NodeLayerPlanner.extractPlaceholders(stepStr)) {
                            consumeInputVar(varToNode, consumedVars, ref)
                        }
                    }
                    node.target?.let { t ->
                        for (ref in NodeLayerPlanner.extractPlaceholders(t)) {
                            consumeInputVar(varToNode, consumedVars, ref)
                        }
                    }
                }
                is HlwNode.Observe -> {
                    node.target?.let { t ->
                        for (ref in NodeLayerPlanner.extractPlaceholders(t)) {
                            consumeInputVar(varToNode, consumedVars, ref)
                        }
                    }
                }
                else -> {}
            }
        }

        // INPUT(0)과 OUTPUT(마지막) 제외
        val lastIndex = nodes.size - 1
        // Index 0 and the last index are skipped by position, whatever their node types, and only
        // top-level nodes are candidates, so REPEAT body outputs are never reported here.
        for (i in 1 until lastIndex) {
            val node = nodes[i]
            // DECIDE/INPUT 제외 (제어 노드/외부 입력), output이 없는 노드 제외
            if (node is HlwNode.Decide) continue
            if (node is HlwNode.Input) continue
            if (node.output == null) continue
            // Example: with [in, a(output x), b(input x), out], a's index is marked through x, so
            // only an interior node whose output nobody references and that no DECIDE targets gets
            // a warning.
            if (i !in decideTargetSet && i !in consumedVars) {
                warnings += ValidationIssue(
                    "nodes[$i](${node.id})",
                    "고아 노드: output '${node.output}'을 소비하는 노드가 없음"
                )
            }
        }
    }

    private fun consumeInputVar(
        varToNode: Map<String, List<Int>>,
        consumed: MutableSet<Int>,
        ref: String
    ) {
        // Names with no producer, such as workflow inputs or reserved variables, are silently
        // ignored.
        varToNode[ref]?.let { consumed.addAll(it) }
    }

    // ================================================================
    // --- 3. DECIDE 타겟 유효성 + 방향 ---
    // ================================================================

    private fun checkDecideBranches(
        nodes: List<HlwNode>,
        issues: MutableList<ValidationIssue>,
        warnings: MutableList<ValidationIssue>
    ) {
        // ID → 인덱스 매핑 (O(1) 룩업)
        val nodeById = LinkedHashMap<String, Int>()
        // If two nodes share an id, the later index overwrites the earlier one, so branch targets
        // resolve to the last occurrence.
        for (i in nodes.indices) nodeById[nodes[i].id] = i

        for (i in nodes.indices) {
            val node = nodes[i]
            if (node !is HlwNode.Decide) continue

            for ((branch, target) in node.branches) {
                // "end" terminates the branch and is not a node id, so it is never looked up.
                if (target == "end") continue

                val targetIdx = nodeById[target]
                // A missing target is an error that invalidates the workflow, while a target at or
                // before the DECIDE, itself included, is only a warning. Example: a DECIDE at
                // index 4 branching to a node at index 2 produces the backward-reference warning.
                if (targetIdx == null) {
                    issues += ValidationIssue(
                        "nodes[$i](${node.id}).branches.$branch",
                        "분기 target '$target'이 워크플로우에 존재하지 않음"
                    )
                } else if (targetIdx <= i) {
                    warnings += ValidationIssue(
                        "nodes[$i](${node.id}).branches.$branch",
                        "분기 target '$target'이 DECIDE 이전에 위치 (후방 참조)"
                    )
                }
            }
        }
    }

    // ================================================================
    // --- 4-5. input + 템플릿 변수 생산자 (경고) ---
    // ================================================================

    private fun checkVariableProducers(
        nodes: List<HlwNode>,
        declaredInputVars: Set<String>,
        varToNode: Map<String, Int>,
        issues: MutableList<ValidationIssue>,
        warnings: MutableList<ValidationIssue>
    ) {
        // REPEAT body 내부 output도 생산자 목록에 포함
        val allProducers = varToNode.toMutableMap()
        // REPEAT body outputs are credited to the REPEAT's own index, but only when the planner
        // had no producer for that name, so a top-level producer always takes precedence.
        for (i in nodes.indices) {
            val node = nodes[i]
            if (node !is HlwNode.Repeat) continue
            for (bodyNode in node.body) {
                bodyNode.output?.let { varName ->
                    if (varName !in allProducers) {
                        allProducers[varName] = i // REPEAT 노드가 생산하므로
                    }
                }
            }
        }

        // Only top-level nodes are checked here; body nodes are checked against their scope in
        // checkRepeatNodes.
        for (i in nodes.indices) {
            val node = nodes[i]

            // 4. input 변수 생산자 확인
            node.input?.let { inputVar ->
                val isWorkflowInput = inputVar in declaredInputVars
                val isReserved = inputVar in RESERVED_VARS
                // Workflow inputs and reserved runtime variables need no producer.
                if (!isWorkflowInput && !isReserved) {
                    val producerIndex = allProducers[inputVar]
                    // Both outcomes are warnings only. A producer index equal to i counts as late,
                    // so a node reading its own output is reported. Example: node 3 with input "x"
                    // and x mapped to 5 gets the produced-after warning.
                    if (producerIndex == null) {
                        // 전역 인덱스에 없음 → 아무 노드도 생산 안 함
                        warnings += ValidationIssue(
                            "nodes[$i](${node.id}).input",
                            "input 변수 '$inputVar'를 생산하는 노드가 없음"
                        )
                    } else if (producerIndex >= i) {
                        // 생산자가 현재 노드 이후 → 후방 참조
                        warnings += ValidationIssue(
                            "nodes[$i](${node.id}).input",
                            "input 변수 '$inputVar'가 이 노드 이후에 생산됨 (node ${nodes[producerIndex].id})"
                        )
                    }
                }
            }

            // 5. 템플릿 {var} 생산자 확인
            // description + Observe target + Act target에서 변수 참조 추출
            val templateVars = mutableSetOf<String>()
            // Placeholders from description and from the Observe or Act target are pooled into one
            // set, so each name is checked once per node. Every finding is reported under the
            // description path, even when it came from target, and Act step placeholders are not
            // checked here.
            NodeLayerPlanner.collectPlaceholders(node.description, templateVars)
            when (node) {
                is HlwNode.Observe -> node.target?.let { NodeLayerPlanner.collectPlaceholders(it, templateVars) }
                is HlwNode.Act -> node.target?.let { NodeLayerPlanner.collectPlaceholders(it, templateVars) }
                else -> {}
            }

            for (varRef in templateVars) {
                // workflow.inputs에 선언된 변수니까 유효
                if (varRef in declaredInputVars) continue
                // 런타임 예약 변수
                if (varRef in RESERVED_VARS) continue

                // Same rules as the input check: a missing producer, or a producer at or after
                // this node's index, gives a warning.
                val producer = allProducers[varRef]
                if (producer == null) {
                    warnings += ValidationIssue(
                        "nodes[$i](${node.id}).description",
                        "템플릿 변수 '{$varRef}'를 생산하는 노드가 없음"
                    )
                } else if (producer >= i) {
                    warnings += ValidationIssue(
                        "nodes[$i](${node.id}).description",
                        "템플릿 변수 '{$varRef}'가 이 노드 이후에 생산됨 (node ${nodes[producer].id})"
                    )
                }
            }
        }
    }

    // ================================================================
    // --- 6-7. REPEAT over 소스 + 내부 참조 ---
    // ================================================================

    private fun checkRepeatNodes(
        nodes: List<HlwNode>,
        declaredInputVars: Set<String>,
        varToNode: Map<String, List<Int>>,
        issues: MutableList<ValidationIssue>
    ) {
        for (i in nodes.indices) {
            val node = nodes[i]
            if (node !is HlwNode.Repeat) continue

            // 6. over 소스 검증
            node.over?.let { over ->
                // over는 점 표기 허용: "api_scan.routes" → "api_scan"의 생산자 확인
                val rootVar = over.split(".").first()

                // A dotted over is accepted as a workflow input if either the full name or its
                // root is declared, but the reserved-variable exemption needs an exact match.
                val isWorkflowInput = over in declaredInputVars || rootVar in declaredInputVars
                val isReserved = over in RESERVED_VARS

                if (!isWorkflowInput && !isReserved) {
                    // The exact name is looked up first, then the root. From its producer list,
                    // the latest index before the REPEAT wins; if none precede it, the last one is
                    // taken so the error can name it. Example: a REPEAT at 4 with "api_scan"
                    // produced at [1,6] picks 1 and passes; with [6,8] it picks 8 and fails.
                    val producer = (varToNode[over] ?: varToNode[rootVar])?.let { idxs -> idxs.lastOrNull { it < i } ?: idxs.last() }
                    // Unlike checkVariableProducers, both failures here are errors that make the
                    // workflow invalid.
                    if (producer == null) {
                        issues += ValidationIssue(
                            "nodes[$i](${node.id}).over",
                            "REPEAT over 변수 '$over'를 생산하는 노드가 없음"
                        )
                    } else if (producer >= i) {
                        issues += ValidationIssue(
                            "nodes[$i](${node.id}).over",
                            "REPEAT over 변수 '$over'가 REPEAT 이후에 생산됨 (node ${nodes[producer].id})"
                        )
                    }
                }
            }

            // 7. REPEAT 내부 참조 검증
            val repeatScopeVars = mutableSetOf<String>()
            // The scope is rebuilt for each REPEAT from workflow inputs, reserved names and the
            // loop variable named by asVar.
            repeatScopeVars.addAll(declaredInputVars)
            repeatScopeVars.addAll(RESERVED_VARS)
            node.asVar?.let { repeatScopeVars.add(it) }

            // REPEAT 이전 노드들의 output도 접근 가능
            for (j in 0 until i) {
                // Every top-level node positioned before the REPEAT contributes its output, judged
                // by list position rather than by planner layers.
                nodes[j].output?.let { repeatScopeVars.add(it) }
            }

            // Body nodes are checked in order, and each output joins the scope only after that
            // node's input is checked. A body node can therefore read earlier body outputs but not
            // its own or later ones. Only input is checked, and any failure is an error.
            for ((bodyIdx, bodyNode) in node.body.withIndex()) {
                // body 내 input 확인
                bodyNode.input?.let { inputVar ->
                    if (inputVar !in repeatScopeVars) {
                        issues += ValidationIssue(
                            "nodes[$i](${node.id}).body[$bodyIdx](${bodyNode.id}).input",
                            "REPEAT body 내 input 변수 '$inputVar'를 공급할 수 없음"
                        )
                    }
                }
                // body 노드의 output을 scope에 추가 (후속 body 노드 참조용)
                bodyNode.output?.let { repeatScopeVars.add(it) }
            }
        }
    }
}
