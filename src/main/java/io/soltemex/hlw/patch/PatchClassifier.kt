/*
 * Turns a free-text change request against a workflow into a PatchPlan. classify tries keyword
 * rules that map timeout, auth or URL requests to the first matching Act with a DIRECT tier. When
 * classify returns null, the caller sends buildPrompt's text to an LLM and passes the reply to
 * parseResponse. Node lookups and the prompt's node list both walk Repeat bodies through
 * flattenNodes.
 */
package io.soltemex.hlw.patch

import io.soltemex.governor.GovernorPrompt
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object PatchClassifier {

    /**
     * 값/옵션만 바꾸는 요청(timeout, 인증 정보, URL)을 결정론적으로 DIRECT 로 분류한다.
     * 해당 Act 가 없거나 다른 요청이면 null — 호출자는 [buildPrompt] 로 LLM 분류를 쓴다.
     */
    fun classify(blueprint: HlwWorkflow, request: String): PatchPlan? {
        // Keywords match as substrings of the lowercased request, so a word such as "authority"
        // also hits "auth".
        val lower = request.lowercase()
        // Keyword groups are checked in order, so a request naming both timeout and URL takes only
        // the timeout path. If no timeout Act exists, the result is null even when a URL Act
        // exists.
        val (targetId, reason) = when {
            listOf("timeout", "타임아웃", "시간 초과").any { it in lower } -> findTimeoutActId(blueprint) to "timeout 값 변경"
            listOf("password", "비밀번호", "login", "로그인", "auth", "인증").any { it in lower } -> findAuthActId(blueprint) to "인증 정보 변경"
            listOf("url", "endpoint", "엔드포인트", "주소").any { it in lower } -> findUrlActId(blueprint) to "URL 변경"
            else -> null to ""
        }
        // A null id, from no keyword or no matching Act, gives null instead of a plan.
        return targetId?.let { PatchPlan(tier = PatchTier.DIRECT, targetNodeIds = listOf(it), reason = reason) }
    }

    fun buildPrompt(blueprint: HlwWorkflow, request: String): String {
        return buildString {
            appendLine(section("PC_INTRO"))
            appendLine()
            appendLine(section("PC_NODE_LIST_HEADER"))
            // Numbering starts at 1 and follows flattenNodes order, so Repeat body nodes are
            // listed right after their Repeat.
            flattenNodes(blueprint.nodes).forEachIndexed { index, node ->
                val desc = node.description.take(80)
                appendLine("- #${index + 1} ${node.id} (${node.type.name}): $desc")
            }
            appendLine()
            appendLine(section("PC_REQUEST_HEADER"))
            appendLine(request)
            appendLine()
            appendLine(section("PC_CRITERIA"))
            appendLine()
            appendLine(section("PC_EXAMPLES"))
            appendLine()
            appendLine(section("PC_INDIRECT"))
            appendLine()
            appendLine(section("PC_NODE_ID_RULES"))
            appendLine()
            appendLine(section("PC_NUMBER_PRIORITY"))
            appendLine()
            appendLine(section("PC_RESPONSE_FORMAT"))
            appendLine("""{"tier":"NODE|INSERT|DELETE|STRUCTURAL|FULL","targetNodeIds":["영향받는 노드 ID (위 목록의 id)"],"afterNodeId":"삽입 위치 노드 ID (INSERT 전용)","reason":"한줄 근거"}""")
        }
    }

    private fun section(key: String): String =
        GovernorPrompt.loadSection("patch-classifier-sections", key)

    fun parseResponse(json: String): PatchPlan? {
        return try {
            val parsed = Json { ignoreUnknownKeys = true }
            val cleaned = extractJsonObject(json) ?: return null
            val obj = parsed.parseToJsonElement(cleaned) as? JsonObject ?: return null

            // A missing or non-primitive tier rejects the whole reply, but an unknown tier name
            // falls back to NODE. DIRECT is never produced here.
            val tierName = (obj["tier"] as? JsonPrimitive)?.content ?: return null
            val tier = when (tierName.uppercase()) {
                "NODE" -> PatchTier.NODE
                "INSERT" -> PatchTier.INSERT
                "DELETE" -> PatchTier.DELETE
                "STRUCTURAL" -> PatchTier.STRUCTURAL
                "FULL" -> PatchTier.FULL
                else -> PatchTier.NODE
            }

            // Non-primitive entries are dropped, and a missing array gives an empty list.
            val targetNodeIds = (obj["targetNodeIds"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?: emptyList()

            val reason = (obj["reason"] as? JsonPrimitive)?.content ?: ""
            val afterNodeId = (obj["afterNodeId"] as? JsonPrimitive)?.content

            PatchPlan(
                tier = tier,
                targetNodeIds = targetNodeIds,
                reason = reason,
                afterNodeId = afterNodeId,
            )
        } catch (_: Exception) {
            // Any parse exception is treated like a malformed reply.
            null
        }
    }

    /**
     * LLM 응답에서 JSON 객체를 추출한다.
     * markdown 코드블록이나 앞뒤 잡텍스트가 붙어도 안전하게 파싱.
     */
    private fun extractJsonObject(text: String): String? {
        // Fences are stripped only to see whether the text then starts with a brace. Otherwise the
        // scan runs on the trimmed original from its first '{'.
        val trimmed = text.trim()
        // 1) markdown 코드블록 제거
        val cleaned = trimmed.removePrefix("```json").removePrefix("```JSON")
            .removePrefix("```").removeSuffix("```").trim()

        // 2) 첫 { 부터 매칭되는 } 까지 추출
        val start = if (cleaned.startsWith("{")) cleaned else trimmed
        val idx = start.indexOf('{')
        if (idx == -1) return null

        // Braces inside string literals are not counted, and a backslash skips the next character.
        // So {"reason":"a}b"} is returned whole.
        var depth = 0
        var inString = false
        var escaped = false
        for (i in idx until start.length) {
            val ch = start[i]
            if (escaped) { escaped = false; continue }
            if (ch == '\\' && inString) { escaped = true; continue }
            if (ch == '"') { inString = !inString; continue }
            if (inString) continue
            if (ch == '{') depth++
            if (ch == '}') {
                depth--
                if (depth == 0) return start.substring(idx, i + 1)
            }
        }
        // An unbalanced object, such as a truncated reply, gives null.
        return null
    }

    // ──────────────────────────────
    // 결정론적 패턴 매칭 헬퍼
    // ──────────────────────────────

    private fun findAuthActId(workflow: HlwWorkflow): String? {
        // The step is matched through its toString, so keywords can hit keys or values. This check
        // is case-sensitive, unlike the request check.
        return flattenNodes(workflow.nodes).filterIsInstance<HlwNode.Act>().firstOrNull { act ->
            val stepMatches = act.step?.toString()?.let { step ->
                step.contains("login") || step.contains("auth") || step.contains("password")
            } ?: false
            stepMatches || act.id.contains("login") || act.id.contains("auth")
        }?.id
    }

    private fun findUrlActId(workflow: HlwWorkflow): String? {
        // Only the key is tested, so the first Act whose step has a url key is chosen, whatever
        // its value.
        return flattenNodes(workflow.nodes).filterIsInstance<HlwNode.Act>().firstOrNull { act ->
            act.step?.containsKey("url") ?: false
        }?.id
    }

    private fun findTimeoutActId(workflow: HlwWorkflow): String? {
        // Only the key is tested, so the first Act whose step has a timeoutMs key is chosen,
        // whatever its value.
        return flattenNodes(workflow.nodes).filterIsInstance<HlwNode.Act>().firstOrNull { act ->
            act.step?.containsKey("timeoutMs") ?: false
        }?.id
    }

    // ──────────────────────────────
    // 모든 노드 재귀 수집 (Repeat 본문 포함)
    // ──────────────────────────────

    private fun flattenNodes(nodes: List<HlwNode>): List<HlwNode> {
        // Pre-order walk: each node comes before its Repeat body, which is expanded recursively.
        // Only Repeat bodies are entered.
        val result = mutableListOf<HlwNode>()
        for (node in nodes) {
            result.add(node)
            if (node is HlwNode.Repeat) {
                result.addAll(flattenNodes(node.body))
            }
        }
        return result
    }
}
