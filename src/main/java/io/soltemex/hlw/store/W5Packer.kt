package io.soltemex.hlw.store

import io.soltemex.governor.GovernorPrompt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap

/**
 * W5Packer — code fence → W5 marker converter
 *
 * When a workOrder contains code fences, W5 kicks in:
 *   1. Extract fence code → ScriptPacker.pack → base64
 *   2. Cache entry per script (session-keyed)
 *   3. Replace the entire fence in the LLM copy of workOrder with a step guide
 *      that references the marker token `PLACEHOLDER_W5_xxx`, so the LLM never
 *      sees the raw code.
 *   4. finalizeHlwJson post-hook: on HLW generation, substitute marker
 *      tokens in COMMAND nodes with actual base64 from the cache.
 *
 * Only non-code fences (```text, ```json, ```markdown etc.) are preserved.
 */
object W5Packer {

    // One packed script, as cached per session.
    data class W5PackData(
        val scriptId: String,
        val lang: String,
        val base64: String,
        val originalChars: Int,
        val originalLines: Int
    )

    /**
     * W5 결과:
     *   workOrderForUser = 원본 코드 펜스 유지 (사용자가 코드 확인 가능)
     *   workOrderForLlm  = 코드 펜스 → 마커 토큰 + W5 step 가이드
     *   cache            = 걸러진 스크립트 캐시 (finalizeHlwJson이 복구용)
     */
    data class PackResult(
        val workOrderForUser: String,
        val workOrderForLlm: String,
        val cache: List<W5PackData>
    )

    // Only recognize code-language tags. Non-code fences (text/json/markdown)
    // are preserved verbatim in both user-facing and LLM copies.
    private val codeLanguages = setOf(
        "python", "python3", "py",
        "bash", "sh", "shell", "zsh",
        "node", "javascript", "js",
        "ruby", "rb",
        "kotlin", "kt", "kts",
        "java", "go"
    )

    /**
     * Only fences with a word-character tag right after the backticks match, and the body needs a
     * newline before the closing fence. The lazy body ends at the first closing fence, and the
     * captured code excludes that final newline.
     */
    private val codeFenceRegex = Regex("""```(\w+)\s*\n([\s\S]*?)\n```""")
    /**
     * Entries stay until clearCache is called for the same full sid.
     */
    private val sessionCache = ConcurrentHashMap<String, List<W5PackData>>()

    /**
     * Tags outside the known groups pass through unchanged as the interpreter name.
     */
    private fun normalizeInterpreter(lang: String): String = when (lang.lowercase()) {
        "python", "python3", "py" -> "python3"
        "bash", "sh", "shell", "zsh" -> "bash"
        "node", "javascript", "js" -> "node"
        "ruby", "rb" -> "ruby"
        "kotlin", "kt", "kts" -> "kotlin"
        "java" -> "java"
        "go" -> "go"
        else -> lang
    }

    /**
     * W5 work order pack:
     *   code-language fence → packed into the session cache and replaced by a W5 step guide
     *   other fence         → kept as is
     */
    fun packWorkOrder(workOrder: String, sid: String): PackResult {
        // Script ids embed only these first 8 chars, while sessionCache is keyed by the full sid.
        // For example, the second fence gives W5_abcd1234_002.
        val sid8 = sid.take(8)
        println("[W5Packer.packWorkOrder] ENTER sid=$sid8 workOrder=${workOrder.length}c")

        // 1. Find all triple-backtick fences, then keep only code-language ones
        val allFences = codeFenceRegex.findAll(workOrder).toList()
        // Tags are lower-cased before the lookup, so "Python" counts as code. Other fences stay in
        // both copies.
        val codeFences = allFences.filter { it.groupValues[1].lowercase() in codeLanguages }
        println("[W5Packer.packWorkOrder] regex matches=${allFences.size} (code-lang filtered=${codeFences.size}, langs=${allFences.map { it.groupValues[1] }})")

        if (codeFences.isEmpty()) {
            println("[W5Packer.packWorkOrder] EXIT no-match — workOrder unchanged")
            // With no code fences, both copies are the original text, and any cache saved earlier
            // for this sid is left in place.
            return PackResult(workOrder, workOrder, emptyList())
        }

        val localCache = ArrayList<W5PackData>()
        var packedWorkOrder = workOrder

        // 2. Pack each code fence into a cache entry
        codeFences.forEachIndexed { idx, m ->
            val scriptId = "W5_${sid8}_${(idx + 1).toString().padStart(3, '0')}"
            val lang = m.groupValues[1].ifBlank { "unknown" }
            val code = m.groupValues[2]
            val packed = ScriptPacker.pack(code)
            // Counts newline-separated lines. "a\nb" gives 2, and an empty body still gives 1.
            val lineCount = code.count { it == '\n' } + 1

            localCache.add(W5PackData(
                scriptId = scriptId,
                lang = lang,
                base64 = packed,
                originalChars = code.length,
                originalLines = lineCount
            ))
        }

        // 3. One step guide per cached script
        val stepGuides = localCache.map { data ->
            GovernorPrompt.loadSection("hlw-prompt-sections", "W5_STEP_GUIDE")
                .replace("%SCRIPT_ID%", data.scriptId)
                .replace("%MARKER_TOKEN%", "PLACEHOLDER_${data.scriptId}")
                .replace("%INTERPRETER%", normalizeInterpreter(data.lang))
                .replace("%LANG%", data.lang)
                .replace("%LINES%", data.originalLines.toString())
                .replace("%CHARS%", data.originalChars.toString())
        }

        // 4. Replace fences from the end so earlier ranges stay valid
        for (idx in codeFences.indices.reversed()) {
            val m = codeFences[idx]
            // m.range.last is inclusive, so +1 resumes right after the closing backticks. Because
            // replacements run from the last fence back, each range still indexes the unchanged
            // prefix.
            packedWorkOrder = packedWorkOrder.substring(0, m.range.first) +
                stepGuides[idx] +
                packedWorkOrder.substring(m.range.last + 1)
        }

        val cache = localCache.toList()
        if (cache.isNotEmpty()) {
            // Replaces any earlier cache for this sid, so only the latest packed work order can be
            // restored.
            sessionCache[sid] = cache
            println("[W5Packer.packWorkOrder] sessionCache[$sid8] saved cache=${cache.size}")
        }

        println("[W5Packer.packWorkOrder] EXIT cache=${cache.size} packedWorkOrder=${packedWorkOrder.length}c (raw=${workOrder.length}c)")
        return PackResult(
            workOrderForUser = workOrder,         // 원본 코드 펜스 그대로 (사용자용)
            workOrderForLlm = packedWorkOrder,    // 코드 펜스 → 마커 (LLM용)
            cache = cache
        )
    }

    fun getCache(sid: String): List<W5PackData> {
        // An unknown sid yields an empty list rather than null.
        val result = sessionCache[sid] ?: emptyList()
        println("[W5Packer.getCache] sid=${sid.take(8)} → ${result.size} entries")
        return result
    }

    fun clearCache(sid: String) {
        sessionCache.remove(sid)
    }

    // Regex: either server-packed:W5_xxx or PLACEHOLDER_W5_xxx. Hyphens are accepted in the id.
    private val markerRegex = Regex("""(?:PLACEHOLDER_|server-packed:)(W5_[\w-]+)""")

    /**
     * HLW post-generation hook:
     * Step 0 — Marker substitution (primary path).
     *   Iterate COMMAND nodes; if `script_b64` contains a marker
     *   (`PLACEHOLDER_W5_xxx` or `server-packed:W5_xxx`), swap in base64 from the
     *   matching W5PackData. An already valid packed `script_b64` is kept.
     * Step 1 — Index-order fallback.
     *   Otherwise, while cache entries remain, bind the next one in sequence.
     */
    fun finalizeHlwJson(hlwJson: String, cache: List<W5PackData>): String {
        println("[W5Packer.finalizeHlwJson] ENTER cache=${cache.size} hlwJson=${hlwJson.length}c")
        // An empty cache, including an unknown sid from getCache, means nothing to bind.
        if (cache.isEmpty()) {
            println("[W5Packer.finalizeHlwJson] EXIT no-cache — hlwJson unchanged")
            return hlwJson
        }
        // Any failure, such as invalid JSON, returns the input unchanged, so HLW generation never
        // fails here.
        return try {
            val root = Json.parseToJsonElement(hlwJson) as? JsonObject ?: run {
                println("[W5Packer.finalizeHlwJson] EXIT root not JsonObject — hlwJson unchanged")
                return hlwJson
            }
            val nodes = root["nodes"] as? JsonArray ?: run {
                println("[W5Packer.finalizeHlwJson] EXIT nodes not JsonArray — hlwJson unchanged")
                return hlwJson
            }
            println("[W5Packer.finalizeHlwJson] nodes=${nodes.size}, will iterate to bind ${cache.size} cache entries")

            var fallbackIdx = 0
            var bindCount = 0
            val markerIds = markerRegex.findAll(hlwJson).map { it.groupValues[1] }.toSet()
            fun rebindStep(stepJson: JsonObject, params: JsonObject, data: W5PackData, interpreter: String): JsonObject {
                // Inline code and script are dropped, so only script_b64 carries the script. All
                // other params survive.
                val filteredParams = params.filterKeys { it != "code" && it != "script" }
                val replacingParams = JsonObject(filteredParams + mapOf(
                    "script_b64" to JsonPrimitive(data.base64),
                    "interpreter" to JsonPrimitive(interpreter)
                ))
                // Adding "params" overwrites the old key and keeps every other step field.
                return JsonObject(stepJson + ("params" to replacingParams))
            }

            val newNodes = nodes.mapIndexed { i, nodeEl ->
                if (nodeEl !is JsonObject) {
                    println("[W5-FINALIZE] node[$i] skip — not JsonObject")
                    return@mapIndexed nodeEl
                }
                val nodeId = nodeEl["id"]?.jsonPrimitive?.contentOrNull ?: "?"
                // Type is compared case-insensitively. A missing type becomes "" and is skipped.
                val nodeType = nodeEl["type"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: ""
                if (nodeType != "act") {
                    println("[W5-FINALIZE] node[$i] '$nodeId' skip — type='$nodeType' (not act)")
                    return@mapIndexed nodeEl
                }
                val stepJson = nodeEl["step"] as? JsonObject ?: run {
                    println("[W5-FINALIZE] node[$i] '$nodeId' skip — no step object")
                    return@mapIndexed nodeEl
                }
                // Upper-cased so "command" also matches. A missing type yields null and is
                // skipped.
                val stepType = stepJson["type"]?.jsonPrimitive?.contentOrNull?.uppercase()
                if (stepType != "COMMAND") {
                    println("[W5-FINALIZE] node[$i] '$nodeId' skip — stepType='$stepType' (not COMMAND)")
                    return@mapIndexed nodeEl
                }
                val params = stepJson["params"] as? JsonObject ?: run {
                    println("[W5-FINALIZE] node[$i] '$nodeId' skip — params not JsonObject")
                    return@mapIndexed nodeEl
                }

                // Step 0 — marker path
                val scriptVal = (params["script_b64"] as? JsonPrimitive)?.contentOrNull
                // Only a string script_b64 enters the marker path. A missing one goes straight to
                // the index-order fallback.
                if (scriptVal != null) {
                    val match = markerRegex.find(scriptVal)
                    if (match != null) {
                        val targetId = match.groupValues[1]
                        // A marker whose id is not in the cache leaves the node untouched and does
                        // not fall through to the fallback.
                        val data = cache.firstOrNull { it.scriptId == targetId }
                        if (data != null) {
                            // An interpreter already on the step wins over the one derived from
                            // the fence tag. jsonPrimitive throws on a non-primitive value, which
                            // the outer catch turns into an unchanged result.
                            val interpreter = params["interpreter"]?.jsonPrimitive?.contentOrNull
                                ?: normalizeInterpreter(data.lang)
                            val resolvedStep = rebindStep(stepJson, params, data, interpreter)
                            val resolvedNode = JsonObject(nodeEl + ("step" to resolvedStep))
                            bindCount++
                            println("[W5-FINALIZE] node[$i] '$nodeId' MARKER substitute — '$scriptVal' → cache[${data.scriptId}] (lang=${data.lang}, ${data.originalChars}c)")
                            return@mapIndexed resolvedNode
                        }
                        println("[W5-FINALIZE] node[$i] '$nodeId' marker '$targetId' — cache miss, skip")
                        return@mapIndexed nodeEl
                    }
                    // script_b64 already holds a valid packed script → keep it
                    if (scriptVal.length >= 50 && ScriptPacker.isValidPacked(scriptVal)) {
                        println("[W5-FINALIZE] node[$i] '$nodeId' skip — script_b64 already valid (${scriptVal.length}c, preserving Z/P2 result)")
                        return@mapIndexed nodeEl
                    }
                    println("[W5-FINALIZE] node[$i] '$nodeId' script_b64 invalid (${scriptVal.length}c) — falling through to 1:1 mapping")
                }

                // Step 1 — index-order fallback
                while (fallbackIdx < cache.size && cache[fallbackIdx].scriptId in markerIds) fallbackIdx++
                if (fallbackIdx >= cache.size) {
                    println("[W5-FINALIZE] node[$i] '$nodeId' skip — cache exhausted")
                    return@mapIndexed nodeEl
                }
                println("[W5-FINALIZE] node[$i] '$nodeId' MATCH COMMAND, binding cache[$fallbackIdx] (1:1 fallback)")
                val data = cache[fallbackIdx]
                fallbackIdx++
                val interpreter = params["interpreter"]?.jsonPrimitive?.contentOrNull
                    ?: normalizeInterpreter(data.lang)
                val resolvedStep = rebindStep(stepJson, params, data, interpreter)
                val resolvedNode = JsonObject(nodeEl + ("step" to resolvedStep))
                bindCount++
                println("[W5-FINALIZE] Bound cache[${data.scriptId}] → COMMAND node (lang=${data.lang}, $interpreter, ${data.originalChars} chars)")
                resolvedNode
            }

            val newNodesArr = JsonArray(newNodes)
            // The count here reflects only the fallback position, not marker bindings.
            if (fallbackIdx < cache.size) {
                val unboundIds = cache.drop(fallbackIdx).map { it.scriptId }
                println("[W5-FINALIZE] ⚠ cache ${cache.size}개 / COMMAND 노드 부족 — 남는 cache: $unboundIds")
            }
            // When nothing was bound, the original string is returned byte for byte, keeping its
            // formatting.
            val result = if (bindCount > 0) {
                println("[W5-FINALIZE] $bindCount COMMAND 노드에 script_b64 포함 (cache 1:1 매핑)")
                // Other root keys are kept. nodes is re-added last, so it moves to the end of the
                // key order.
                val patchedRoot = JsonObject(root.filterKeys { it != "nodes" } + ("nodes" to newNodesArr))
                Json.encodeToString(JsonObject.serializer(), patchedRoot)
            } else {
                hlwJson
            }
            result
        } catch (e: Exception) {
            println("[W5-FINALIZE] non-fatal failure: ${e.message}")
            hlwJson
        }
    }
}
