package io.soltemex.hlw.parser

import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.validation.WorkflowValidator
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

// =============================================================================
// HLW Parser — HLW JSON → Typed HlwWorkflow
// =============================================================================
//
// L0 모델: HLW JSON을 파싱하여 타입 안전한 HlwWorkflow 객체로 변환한다.
//
// kotlinx.serialization 기반.
// Lenient: 알 수 없는 필드는 무시한다.
//
// =============================================================================

object HlwParser {

    /**
     * Unknown keys are ignored on both decoding and encoding. This lets inputs carry extra fields
     * without failing the parse.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * HLW JSON 문자열을 HlwWorkflow로 파싱한다.
     *
     * @throws kotlinx.serialization.SerializationException JSON이 스키마에 맞지 않을 경우
     * @throws IllegalArgumentException 유효하지 않은 JSON인 경우
     */
    fun parse(jsonString: String): HlwWorkflow {
        println("[HlwParser.parse] ENTER jsonString=${jsonString.length}c")
        // The order matters. Inline code is packed first, so the template-var regex and the JSON
        // re-encode never touch script text. Raw code may also hold quotes that are only valid
        // after packing.
        val packed = prePackInlineCode(jsonString)
        val sanitizedForVars = sanitizeTemplateVars(packed)
        val sanitized = sanitizeWorkflowJson(sanitizedForVars)
        try {
            val workflow = json.decodeFromString(HlwWorkflow.serializer(), sanitized)
            println("[HlwParser.parse] ✓ SUCCESS id='${workflow.id}' name='${workflow.name}' nodes=${workflow.nodes.size}")
            return workflow
        } catch (e: Exception) {
            println("[HlwParser.parse] ✗ FAILED ${e::class.simpleName}: ${e.message?.take(200)}")
            throw e
        }
    }

    /**
     * inline code를 L0 파싱 전에 script_b64로 사전 변환.
     *
     * `"code": "import requests..."` 형태의 입력을
     * HlwEngineNode의 필드명인 `script_b64`로 변환한다.
     *
     * 매칭 규칙:
     * - `"code"` 키 + `:` + `"..."` 문자열(escape 이해, 중첩 `}` 깊이 추적)
     * - 값을 이스케이프 해제 후 ScriptPacker.pack() → script_b64 교체
     * - 이미 script_b64가 있는 블록은 매칭되지 않음 (키 불일치)
     */
    private fun prePackInlineCode(jsonString: String): String {
        if (!jsonString.contains("\"code\"")) return jsonString

        val out = StringBuilder()
        var i = 0
        var replaced = 0
        while (i < jsonString.length) {
            // This also matches "code" inside other string values. The colon and opening-quote
            // checks below pass such hits through unchanged.
            val keyIdx = jsonString.indexOf("\"code\"", i)
            if (keyIdx < 0) {
                out.append(jsonString, i, jsonString.length)
                break
            }
            out.append(jsonString, i, keyIdx)

            var j = keyIdx + "\"code\"".length
            // skip whitespace
            while (j < jsonString.length && jsonString[j].isWhitespace()) j++
            if (j >= jsonString.length || jsonString[j] != ':') {
                // 키가 아님 → 그대로 통과
                out.append(jsonString, keyIdx, j)
                // Copy the scanned span verbatim and resume scanning after it, so no text is lost
                // or scanned twice.
                i = j
                continue
            }
            j++
            while (j < jsonString.length && jsonString[j].isWhitespace()) j++
            if (j >= jsonString.length || jsonString[j] != '"') {
                // 값이 문자열 아님 → 그대로 통과
                out.append(jsonString, keyIdx, j)
                i = j
                continue
            }
            j++ // start of string content

            // 문자열 끝 탐색: '\' escape + 중첩 { } 깊이 추적
            val valueStart = j
            // A quote inside braces does not end the value. An unescaped `"` within `{...}` in the
            // code counts as content, and the first quote at depth 0 closes the value.
            var depth = 0
            var escaped = false
            while (j < jsonString.length) {
                val c = jsonString[j]
                if (escaped) { escaped = false; j++; continue }
                if (c == '\\') { escaped = true; j++; continue }
                if (c == '"' && depth == 0) break
                if (c == '{') depth++
                if (c == '}') depth = maxOf(0, depth - 1)
                j++
            }
            // For an unterminated value, the rest of the input is emitted untouched and left for
            // the real decoder to reject.
            if (j >= jsonString.length) {
                // 닫히지 않은 문자열 → 그대로 통과
                out.append(jsonString, keyIdx, jsonString.length)
                break
            }

            // 값 추출 (escape 해제 포함)
            val rawInlineCode = jsonString.substring(valueStart, j)
            val unescaped = rawInlineCode
                .replace("\\n", "\n")
                .replace("\\t", "\t")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")

            // pack → script_b64 키로 출력
            val packedB64 = io.soltemex.hlw.store.ScriptPacker.pack(unescaped)
            out.append("\"script_b64\":\"$packedB64\"")
            replaced++

            // j는 닫는 '"'를 가리킴, +1로 건너뜀
            i = j + 1
        }

        if (replaced > 0) {
            println("[HlwParser.prePackInlineCode] ${replaced}건 code→script_b64 사전 변환")
        }
        return out.toString()
    }

    /**
     * `{var"}` quote 오류를 L0에서 교정한다.
     *
     * 문자열 레벨에서 정규식 치환으로 처리한다.
     *
     * 매칭: `{identifier"}` → `{identifier}`
     */
    private fun sanitizeTemplateVars(jsonString: String): String {
        val regex = "\\{(\\w+)\"\\}".toRegex()
        // `{name"}` becomes `{name}`. `\w` excludes '.', so dotted paths need the second pass.
        val step1 = regex.replace(jsonString, "{$1}")
        // 중첩 form도 처리: {path.property"} → {path.property}
        val regexDot = "\\{(\\w+\\.\\w+)\"\\}".toRegex()
        // Only one dot is handled: `{user.id"}` becomes `{user.id}`, but `{a.b.c"}` is left as is.
        val step2 = regexDot.replace(step1, "{$1}")
        if (step2 != jsonString) {
            println("[HlwParser.sanitize] template var quote fix applied")
        }
        return step2
    }

    /**
     * HLW 스키마 규약 위반을 L0에서 자동 교정한다.
     *
     * 규약:
     * - `HlwOnError.mode`는 enum: "skip" | "abort" | "decide" | "retry:N then X"
     * - `"onError": {"policy": "..."}` 같은 object 형태는
     *   object 안에서 의미 있는 값을 추출해 string mode로 변환한다.
     *
     * 교정 대상:
     * - onError 객체 → 안에서 policy/strategy/type 등을 찾아 문자열로 변환
     * - onError 문자열 → 공백/대소문자 정규화
     *
     * 재귀: body 내부 노드의 onError도 동일하게 처리.
     */
    private fun sanitizeWorkflowJson(jsonString: String): String {
        // 파싱 불가면 원본 유지
        return try {
            // Any failure here returns the input unchanged, so malformed JSON is reported by
            // decodeFromString in parse(), not by this step.
            val root = kotlinx.serialization.json.Json.parseToJsonElement(jsonString) as? kotlinx.serialization.json.JsonObject
                ?: return jsonString
            val nodesArr = root["nodes"] as? kotlinx.serialization.json.JsonArray ?: return jsonString
            var changed = false
            val newNodes = sanitizeNodes(nodesArr) { changed = true }
            // If no onError was changed, the original string is returned, which keeps its
            // formatting and key order.
            if (!changed) return jsonString
            val newRoot = kotlinx.serialization.json.JsonObject(root + ("nodes" to newNodes))
            kotlinx.serialization.json.Json.encodeToString(
                kotlinx.serialization.json.JsonElement.serializer(),
                newRoot
            )
        } catch (e: Exception) {
            println("[HlwParser.sanitize] non-fatal: ${e.message}")
            jsonString
        }
    }

    private fun sanitizeNodes(
        nodes: kotlinx.serialization.json.JsonArray,
        onChanged: () -> Unit
    ): kotlinx.serialization.json.JsonArray {
        val newItems = nodes.map { item ->
            if (item !is kotlinx.serialization.json.JsonObject) return@map item
            var node = item

            // onError 교정
            val onErrorEl = node["onError"]
            if (onErrorEl is kotlinx.serialization.json.JsonObject) {
                val extracted = resolvePolicy(onErrorEl)
                if (extracted != null) {
                    onChanged()
                    println("[HlwParser.sanitize] node[${node["id"]?.jsonPrimitive?.contentOrNull}].onError object → '$extracted'")
                    node = kotlinx.serialization.json.JsonObject(
                        node + ("onError" to kotlinx.serialization.json.JsonPrimitive(extracted))
                    )
                }
            } else if (onErrorEl is kotlinx.serialization.json.JsonPrimitive && onErrorEl.isString) {
                val raw = onErrorEl.content
                val normalized = normalizeErrorPolicy(raw)
                if (normalized != raw) {
                    onChanged()
                    println("[HlwParser.sanitize] node[${node["id"]?.jsonPrimitive?.contentOrNull}].onError '$raw' → '$normalized'")
                    node = kotlinx.serialization.json.JsonObject(
                        node + ("onError" to kotlinx.serialization.json.JsonPrimitive(normalized))
                    )
                }
            }

            // body 재귀
            val body = node["body"]
            // Body arrays are always rebuilt. Only an actual onError change inside flags the root
            // as changed.
            if (body is kotlinx.serialization.json.JsonArray) {
                val newBody = sanitizeNodes(body, onChanged)
                node = kotlinx.serialization.json.JsonObject(node + ("body" to newBody))
            }

            node
        }
        return kotlinx.serialization.json.JsonArray(newItems)
    }

    /**
     * onError 객체에서 policy 추출.
     * policy, strategy, type 필드 중 먼저 있는 값을 사용한다.
     * 재시도 횟수(maxRetries, retries 등)와 fallback 정보를 보존.
     */
    private fun resolvePolicy(obj: kotlinx.serialization.json.JsonObject): String? {
        // Precedence is policy > strategy > type. If a chosen key holds an object or array,
        // jsonPrimitive throws, and the whole sanitize step leaves the input as is.
        val policyVal = (obj["policy"] ?: obj["strategy"] ?: obj["type"])
            ?.jsonPrimitive?.contentOrNull?.lowercase()?.trim()
        if (policyVal != null) {
            val retries = (obj["maxRetries"] ?: obj["max_retries"] ?: obj["retries"])
                ?.jsonPrimitive?.intOrNull
            val then = (obj["then"] ?: obj["fallback"])
                ?.jsonPrimitive?.contentOrNull?.lowercase()?.trim()
            return when (policyVal) {
                "retry" -> {
                    // With no count given, retry defaults to 2. For example,
                    // {"policy":"Retry","maxRetries":3,"fallback":"skip"} gives "retry:3 then
                    // skip".
                    val n = retries ?: 2
                    if (then != null) "retry:$n then $then" else "retry:$n"
                }
                "skip", "abort", "decide" -> policyVal
                else -> null
            }
        }
        // retry: 5 형태 (축약형)
        val retryVal = obj["retry"]?.jsonPrimitive?.intOrNull
        if (retryVal != null) {
            val then = (obj["then"] ?: obj["fallback"])
                ?.jsonPrimitive?.contentOrNull?.lowercase()?.trim()
            return if (then != null) "retry:$retryVal then $then" else "retry:$retryVal"
        }
        // 키가 skip/abort/decide이고 값이 true 또는 같은 이름인 경우
        for (kw in listOf("skip", "abort", "decide")) {
            val v = obj[kw]?.jsonPrimitive
            // Accepts both {"skip": true} and {"skip": "skip"}.
            if (v?.booleanOrNull == true || v?.contentOrNull == kw) return kw
        }
        return null
    }

    /**
     * 문자열 onError를 폐쇄 enum으로 정규화한다.
     *
     * 매칭 규칙:
     * - 정확한 토큰: "skip" | "abort" | "decide" | "fallback_cache"
     * - "retry:N" / "retry:N then X" 형식으로 정규화
     * - 그 외에는 앞뒤 공백만 제거, 값 자체는 유지
     */
    private fun normalizeErrorPolicy(raw: String): String {
        val trimmed = raw.trim()
        val lc = trimmed.lowercase()
        val valid = setOf("skip", "abort", "decide", "fallback_cache")
        if (lc in valid) return lc
        // find() tolerates surrounding text. "  Retry: 3 then SKIP " gives "retry:3 then skip". A
        // `then` target outside skip/decide/abort falls through to the next regex and is dropped.
        Regex("""retry:\s*(\d+)\s+then\s+(skip|decide|abort)""").find(lc)?.let { m ->
            return "retry:${m.groupValues[1]} then ${m.groupValues[2]}"
        }
        Regex("""retry:\s*(\d+)""").find(lc)?.let { m ->
            return "retry:${m.groupValues[1]}"
        }
        // Unrecognised values are only trimmed and keep their case, so the decoder or validator
        // decides on them.
        return trimmed
    }

    /**
     * HLW JSON 문자열을 안전하게 파싱한다. 실패 시 null 반환.
     */
    fun parseOrNull(jsonString: String): HlwWorkflow? {
        return try {
            parse(jsonString)
        } catch (e: Exception) {
            // Every exception, including validation-free decode errors, maps to null, so the cause
            // is lost to the caller.
            null
        }
    }

    /**
     * HLW JSON 문자열을 파싱하고 L3 Validation까지 실행한다.
     *
     * Parse → Validate를 통합한 안전 파이프라인.
     */
    fun parseAndValidate(jsonString: String): ParseResult {
        println("[HlwParser.parseAndValidate] ENTER")
        // Phase 1: L0 Parsing
        val workflow = try {
            parse(jsonString)
        } catch (e: Exception) {
            println("[HlwParser.parseAndValidate] ✗ ParseError")
            return ParseResult.ParseFailure(
                message = e.message ?: "Unknown parse error",
                cause = e
            )
        }

        // Phase 2: L3 Validation
        val diagnostics = WorkflowValidator.validate(workflow)
        // Any diagnostic at all counts as failure. There is no warning level here.
        if (diagnostics.isEmpty()) {
            println("[HlwParser.parseAndValidate] ✓ Success — validation passed")
            return ParseResult.ParseSuccess(workflow)
        }

        println("[HlwParser.parseAndValidate] ✗ ValidationError — ${diagnostics.size} errors")
        diagnostics.forEach { println("  - ${it.path}: ${it.message}") }
        return ParseResult.ValidationFailure(diagnostics)
    }

    /**
     * HlwWorkflow를 JSON 문자열로 직렬화한다.
     */
    fun toJson(workflow: HlwWorkflow): String {
        // Inline code was packed during parsing, so serialized output carries script_b64, never
        // the original "code" key.
        return json.encodeToString(HlwWorkflow.serializer(), workflow)
    }
}
