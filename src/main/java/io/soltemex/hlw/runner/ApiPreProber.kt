/*
 * Finds API_CALL nodes in a plan's JSON and skips those whose cached schema file is marked
 * confirmed. It calls the rest once through a generated Python script run by the PLineRunner, then
 * stores the shape of each response. probe drives the flow: parseNodes, then readCached per URL,
 * then buildProbeScript, scriptRunner.run, parseResults and writeCached. confirmEndpoints and
 * invalidateCache reuse the same node parsing and cache-file naming to mark entries confirmed or
 * delete them. The cache key ignores method and query string, so nodes that differ only in those
 * share one file.
 */
package io.soltemex.hlw.runner

import java.io.File
import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * API Pre-Prober — PLAN JSON의 API_CALL 노드 사전탐침
 *
 * PLAN JSON의 API_CALL 노드를 파싱하여:
 * 1. 캐시 확인 (confirmed=true → 스킵)
 * 2. 미캐시 EP만 Python으로 1회 탐침 실행
 * 3. 응답 구조를 ~/.soltemex/pline-memory/api-schemas/에 저장
 */
class ApiPreProber(
    private val scriptRunner: PLineRunner
) {
    private val cacheDir = File(System.getProperty("user.home"), ".soltemex/pline-memory/api-schemas")
    /**
     * ignoreUnknownKeys lets cache files with extra fields still decode. encodeDefaults makes
     * every file record confirmed and probedAt explicitly.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = false; encodeDefaults = true }

    // ===== 공개 데이터 모델 =====

    @Serializable
    data class EndpointSchema(
        val nodeId: String = "",
        val url: String,
        val method: String,
        val status: Int,
        val responseType: String,
        val keys: List<String>? = null,
        val nestedKeys: Map<String, List<String>>? = null,
        val sample: String? = null,
        val itemCount: Int? = null,
        val error: String? = null,
        val confirmed: Boolean = false,
        val probedAt: Long = System.currentTimeMillis()
    )

    /**
     * cachedCount and probedCount count returned schemas, not plan nodes. A node that gets no
     * entry in the script output is counted nowhere.
     */
    data class ProbeResult(
        val endpoints: List<EndpointSchema>,
        val cachedCount: Int,
        val probedCount: Int,
        val durationMs: Long
    )

    // ===== PLAN 노드 파싱용 데이터 =====

    private data class ApiNode(
        val nodeId: String,
        val url: String,
        val method: String,
        val bodyJson: String? = null,
        val isAuth: Boolean = false
    )

    // ===== 핵심 공개 API =====

    /**
     * 캐시 확인 → 미캐시 탐침 → 결과 반환
     *
     * PLAN JSON의 API_CALL 노드를 처리한다.
     */
    fun probe(
        planJson: String,
        userId: String,
        conversationId: String,
        userToken: String,
        timeoutMs: Long? = null
    ): ProbeResult {
        val startTime = System.currentTimeMillis()

        // 1. API_CALL 노드 파싱
        val allEndpoints = parseNodes(planJson)
        /**
         * Covers both malformed plan JSON and a plan without API_CALL nodes, because parseNodes
         * turns errors into an empty list.
         */
        if (allEndpoints.isEmpty()) {
            return ProbeResult(emptyList(), 0, 0, 0)
        }

        // 2. 캐시 분리 (confirmed=true → 스킵, 나머지 → 탐침)
        val cached = mutableListOf<EndpointSchema>()
        val toProbe = mutableListOf<ApiNode>()

        /**
         * The lookup is by URL only. A hit is returned under the current node's id, since the file
         * may have been written for another node with the same URL.
         */
        for (ep in allEndpoints) {
            val existing = readCached(ep.url)
            // An unconfirmed file, including one that holds an earlier error, does not stop a
            // re-probe.
            if (existing != null && existing.confirmed) {
                cached.add(existing.copy(nodeId = ep.nodeId))
            } else {
                toProbe.add(ep)
            }
        }

        // 3. 미캐시 EP 탐침 (auth 노드 포함)
        val probed: List<EndpointSchema>
        /**
         * When every node is confirmed, no script runs at all.
         */
        if (toProbe.isEmpty()) {
            println("[PRE-PROBE] all ${cached.size} endpoints confirmed — skipping probe")
            return ProbeResult(cached, cached.size, 0, System.currentTimeMillis() - startTime)
        } else {
            // The auth node is taken from all endpoints, not just toProbe. A confirmed login
            // therefore still runs first and supplies a token. Example: login confirmed, list not,
            // gives probeList = [login, list].
            val authNode = allEndpoints.firstOrNull { it.isAuth }
            val probeList = if (authNode != null && authNode !in toProbe) {
                listOf(authNode) + toProbe
            } else {
                toProbe
            }

            // The script calls only the first auth node that has a body, plus GET nodes. Other
            // methods get no entry in the output and drop out in parseResults.
            val script = buildProbeScript(probeList)
            println("[PRE-PROBE] probing ${toProbe.size} endpoints (${cached.size} cached)...")

            // The 10000 ms default bounds the whole script. Each single request inside it has its
            // own 3 second timeout.
            val result = try {
                scriptRunner.run(
                    script,
                    userId = userId,
                    sessionId = conversationId,
                    execToken = userToken,
                    timeoutMs = timeoutMs ?: 10000L
                )
            } catch (e: Exception) {
                // If the runner throws, only cached schemas are returned and nothing is written to
                // the cache.
                println("[PRE-PROBE] execution error: ${e.message}")
                return ProbeResult(cached, cached.size, 0, System.currentTimeMillis() - startTime)
            }

            // Results are matched against toProbe, not probeList, so an auth node added only for
            // its token is neither returned nor re-cached.
            probed = if (result.exitCode == 0) {
                parseResults(result.stdout, toProbe)
            } else {
                println("[PRE-PROBE] script error (exit=${result.exitCode}): ${result.stderr.take(300)}")
                emptyList()
            }

            // 4. 탐침 결과를 캐시에 저장
            for (schema in probed) {
                // Error results (status -1 or 401) are also written, with confirmed=false, so the
                // next probe tries them again.
                writeCached(schema)
            }
        }

        val elapsed = System.currentTimeMillis() - startTime
        println("[PRE-PROBE] done: ${probed.size} probed, ${cached.size} cached (${elapsed}ms)")
        /**
         * Cached schemas come first, then probed ones, so the order can differ from the plan's
         * node order.
         */
        return ProbeResult(cached + probed, cached.size, probed.size, elapsed)
    }

    /**
     * 명시적 confirm — 캐시된 스키마를 confirmed로 표시 (없으면 새로 저장)
     */
    fun confirmEndpoints(planJson: String?) {
        if (planJson.isNullOrBlank()) return
        val nodes = parseNodes(planJson)
        for (ep in nodes) {
            val existing = readCached(ep.url)
            // Status is forced to 200 even if the stored probe recorded an error, while its keys
            // are kept. Entries already confirmed are left untouched.
            if (existing != null && !existing.confirmed) {
                writeCached(existing.copy(status = 200, confirmed = true))
                println("[PRE-PROBE] confirmed: ${ep.nodeId}")
            } else if (existing == null) {
                // This placeholder has no keys, but because it is confirmed, later probe calls
                // skip this URL.
                writeCached(EndpointSchema(
                    nodeId = ep.nodeId,
                    url = ep.url,
                    method = ep.method,
                    status = 200,
                    responseType = "confirmed",
                    confirmed = true
                ))
                println("[PRE-PROBE] confirmed (new): ${ep.nodeId}")
            }
        }
    }

    /**
     * 캐시 무효화 — 노드 URL의 캐시 파일 삭제
     */
    fun invalidateCache(planJson: String?) {
        if (planJson.isNullOrBlank()) return
        val nodes = parseNodes(planJson)
        for (ep in nodes) {
            // Files are keyed by host, port and path, so deleting this one also clears every other
            // node with the same path.
            val file = cacheFile(ep.url)
            if (file.exists()) {
                file.delete()
                println("[PRE-PROBE] invalidated: ${ep.nodeId}")
            }
        }
    }

    /**
     * ProbeResult를 텍스트로 포맷
     */
    fun formatResult(result: ProbeResult): String = Companion.formatResult(result)

    // ===== PLAN 파싱 =====

    private fun parseNodes(planJson: String): List<ApiNode> {
        return try {
            // This uses the default strict Json instance. A node that is not an object, or whose
            // step is not an object, throws inside parseNode, and the whole plan then yields an
            // empty list.
            val root = Json.parseToJsonElement(planJson).jsonObject
            val nodes = root["nodes"]?.jsonArray ?: return emptyList()
            nodes.mapNotNull { nodeEl -> parseNode(nodeEl) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parseNode(nodeEl: JsonElement): ApiNode? {
        val obj = nodeEl.jsonObject
        val step = obj["step"]?.jsonObject ?: return null
        val type = step["type"]?.jsonPrimitive?.contentOrNull ?: return null
        if (type != "API_CALL") return null

        // The safe cast lets a node whose params is not an object be skipped instead of failing
        // the whole parse.
        val params = step["params"] as? JsonObject ?: return null
        val method = params["method"]?.jsonPrimitive?.contentOrNull ?: return null
        val url = params["url"]?.jsonPrimitive?.contentOrNull ?: return null
        val nodeId = obj["id"]?.jsonPrimitive?.contentOrNull ?: return null

        val bodyObj = params["body"] as? JsonObject
        val bodyJson = when {
            // With a null body, buildProbeScript does not call this auth node, so the GET requests
            // run without an Authorization header.
            bodyObj != null && bodyObj.containsKey("auth_ref") -> {
                // auth_ref body는 생략 → auth 탐침은 스킵
                null
            }
            bodyObj != null -> Json.encodeToString(JsonObject.serializer(), bodyObj)
            else -> null
        }

        // Matching "/login" already covers "/auth/login". Example: POST to /api/user/login counts
        // as auth, while GET /login does not.
        val isAuth = method.equals("POST", true) && (url.contains("/auth/login") || url.contains("/login"))

        return ApiNode(nodeId, url, method, bodyJson, isAuth)
    }

    // ===== Python 탐침 스크립트 생성 =====

    /**
     * URL의 size/limit 파라미터를 maxItems(기본 3)로 축소.
     * 둘 다 없으면 size 파라미터를 붙인다.
     */
    private fun withPageSize(url: String, maxItems: Int = 3): String {
        // Only values preceded by ? or & are rewritten. Examples: "/list?size=50&page=1" becomes
        // "/list?size=3&page=1", and "/list" becomes "/list?size=3".
        return url
            .replace(Regex("([?&])size=\\d+"), "$1size=$maxItems")
            .replace(Regex("([?&])limit=\\d+"), "$1limit=$maxItems")
            .let { result ->
                if (!result.contains("size=") && !result.contains("limit=")) {
                    val sep = if (result.contains("?")) "&" else "?"
                    "${result}${sep}size=$maxItems"
                } else result
            }
    }

    /**
     * The script ends by printing one JSON object keyed by node id, which parseResults reads from
     * stdout.
     */
    private fun buildProbeScript(endpoints: List<ApiNode>): String = buildString {
        appendLine("""from soltemex import api""")
        appendLine("""import json""")
        appendLine("")
        appendLine("results = {}")
        appendLine("headers = {}")

        // Auth 노드 (있으면 먼저 실행 — 토큰을 헤더에 설정)
        val authNode = endpoints.firstOrNull { it.isAuth }
        // The login runs before the GET loop so that its token can be placed in the shared headers
        // dict.
        if (authNode != null && authNode.bodyJson != null) {
            appendLine("")
            appendLine("try:")
            // The body JSON is embedded in a single-quoted Python literal after escaping and
            // turned back into a dict with json.loads.
            appendLine("    _login = api.post(\"${escapePython(authNode.url)}\", body=json.loads('${escapePython(authNode.bodyJson)}'), timeout=3)")
            // A token is taken only from an accessToken key of a dict response. Otherwise headers
            // stay empty.
            appendLine("    _token = _login.get('accessToken', '') if isinstance(_login, dict) else ''")
            appendLine("    if _token:")
            appendLine("        headers = {'Authorization': f'Bearer {_token}'}")
            // Any login call that does not raise is recorded as status 200.
            appendLine("    _r = {'status': 200, 'type': type(_login).__name__}")
            appendLine("    if isinstance(_login, dict):")
            appendLine("        _r['keys'] = list(_login.keys())")
            appendLine("    results['${escapePython(authNode.nodeId)}'] = _r")
            appendLine("except Exception as _e:")
            appendLine("    results['${escapePython(authNode.nodeId)}'] = {'status': -1, 'error': str(_e)[:200]}")
        }

        // GET 엔드포인트만 탐침 — nested key 추출 포함
        // size/limit 파라미터는 3으로 축소
        val getEndpoints = endpoints.filter { it.method.equals("GET", true) }
        if (getEndpoints.isNotEmpty()) {
            appendLine("")
            appendLine("for _nid, _url in [")
            for (ep in getEndpoints) {
                // The request uses the shortened URL, but results are stored under the node id and
                // parseResults keeps the original URL.
                val safeUrl = escapePython(withPageSize(ep.url))
                appendLine("    ('${escapePython(ep.nodeId)}', '${safeUrl}'),")
            }
            appendLine("]:")
            appendLine("    try:")
            appendLine("        _resp = api.get(_url, headers=headers, timeout=3)")
            appendLine("        _r = {'status': 200, 'type': type(_resp).__name__}")
            appendLine("        if isinstance(_resp, list):")
            appendLine("            _r['is_list'] = True")
            appendLine("            _r['length'] = len(_resp)")
            // Only the first element of a list is inspected. An empty list records just is_list
            // and length.
            appendLine("            if _resp and isinstance(_resp[0], dict):")
            appendLine("                _r['keys'] = list(_resp[0].keys())")
            appendLine("                _nested = {}")
            appendLine("                for _k, _v in _resp[0].items():")
            appendLine("                    if isinstance(_v, dict):")
            // Nesting is one level deep, and lists of dicts get a "[]" suffix. Example:
            // {"id":1,"owner":{"name":"a"},"tags":[{"k":1}]} gives keys [id,owner,tags] and nested
            // {owner:[name], tags[]:[k]}.
            appendLine("                        _nested[_k] = list(_v.keys())")
            appendLine("                    elif isinstance(_v, list) and _v and isinstance(_v[0], dict):")
            appendLine("                        _nested[_k + '[]'] = list(_v[0].keys())")
            appendLine("                if _nested:")
            appendLine("                    _r['nested'] = _nested")
            // default=str turns values json cannot encode into strings. The sample is cut to 300
            // characters.
            appendLine("                _r['sample'] = json.dumps(_resp[0], default=str, ensure_ascii=False)[:300]")
            appendLine("        elif isinstance(_resp, dict):")
            appendLine("            _r['keys'] = list(_resp.keys())")
            appendLine("            _r['sample'] = json.dumps(_resp, default=str, ensure_ascii=False)[:300]")
            appendLine("        results[_nid] = _r")
            appendLine("    except Exception as _e:")
            appendLine("        _err = str(_e)")
            // A 401 is recognized only from the text of the exception message.
            appendLine("        if '401' in _err or 'Unauthorized' in _err:")
            appendLine("            results[_nid] = {'status': 401, 'error': 'Authentication required'}")
            appendLine("        else:")
            appendLine("            results[_nid] = {'status': -1, 'error': _err[:200]}")
        }

        appendLine("")
        appendLine("""print(json.dumps(results, ensure_ascii=False))""")
    }

    // ===== 결과 파싱 =====

    private fun parseResults(stdout: String, endpoints: List<ApiNode>): List<EndpointSchema> {
        // stdout에서 마지막 JSON 객체 줄 찾기
        val jsonLine = stdout.lines().lastOrNull { it.trim().startsWith("{") && it.trim().endsWith("}") }
            ?: return emptyList()

        // The last line that looks like a JSON object is used, so other output printed earlier
        // does not break parsing.
        return try {
            val root = Json.parseToJsonElement(jsonLine).jsonObject
            // Nodes absent from the output, such as non-GET nodes or an auth node without a body,
            // are dropped here.
            endpoints.mapNotNull { ep ->
                val epResult = root[ep.nodeId]?.jsonObject ?: return@mapNotNull null
                // A missing status becomes -1, which formatResult shows as an error.
                val status = epResult["status"]?.jsonPrimitive?.intOrNull ?: -1
                val type = epResult["type"]?.jsonPrimitive?.contentOrNull
                // Lists get responseType "list". Other responses keep the Python type name, such
                // as "dict", or "unknown" if none was sent.
                val isList = epResult["is_list"]?.jsonPrimitive?.booleanOrNull ?: false

                val keys = epResult["keys"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                val nestedKeys = epResult["nested"]?.jsonObject?.mapValues { (_, v) ->
                    v.jsonArray.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                }
                val sample = epResult["sample"]?.jsonPrimitive?.contentOrNull
                val length = epResult["length"]?.jsonPrimitive?.intOrNull
                val error = epResult["error"]?.jsonPrimitive?.contentOrNull

                EndpointSchema(
                    nodeId = ep.nodeId,
                    url = ep.url,
                    method = ep.method,
                    status = status,
                    responseType = if (isList) "list" else (type ?: "unknown"),
                    keys = keys,
                    nestedKeys = nestedKeys,
                    sample = sample,
                    itemCount = length,
                    error = error
                )
            }
        } catch (e: Exception) {
            // Any malformed entry throws, and the whole batch is then discarded.
            println("[PRE-PROBE] parse error: ${e.message}")
            emptyList()
        }
    }

    // ===== 캐시 읽기/쓰기 =====

    /**
     * URL에서 "호스트_포트/경로" 형태의 캐시 키 생성.
     * http://api.example:8095/api/jobOrder/list → "api.example_8095/api_jobOrder_list"
     */
    private fun cacheKey(url: String): String {
        return try {
            val uri = URI(url)
            val hostPort = "${uri.host}_${if (uri.port != -1) uri.port else 80}"
            // A URL with an empty path gives "host_80/", which leads to a file named ".json" in
            // the host directory.
            val path = uri.path.trimEnd('/')
                .replace("/", "_")
                .trim('_')
            "$hostPort/$path"
        } catch (_: Exception) {
            "unknown/${url.hashCode()}"
        }
    }

    private fun cacheFile(url: String): File {
        return File(cacheDir, "${cacheKey(url)}.json")
    }

    private fun readCached(url: String): EndpointSchema? {
        val file = cacheFile(url)
        if (!file.exists()) return null
        // An unreadable or incompatible file counts as absent, so the URL is probed again and the
        // file overwritten.
        return try {
            json.decodeFromString(EndpointSchema.serializer(), file.readText())
        } catch (_: Exception) {
            null
        }
    }

    private fun writeCached(schema: EndpointSchema) {
        try {
            val file = cacheFile(schema.url)
            // Creates the host-port directory on first write.
            file.parentFile.mkdirs()
            file.writeText(json.encodeToString(EndpointSchema.serializer(), schema))
        } catch (e: Exception) {
            // Write failures are only logged, so a probe still returns its results even if nothing
            // was cached.
            println("[PRE-PROBE] cache write failed: ${e.message}")
        }
    }

    // ===== 유틸 =====

    private fun escapePython(s: String): String {
        // Both quote kinds are escaped, so the output fits inside single- or double-quoted Python
        // literals. Example: it's becomes it\'s.
        return buildString {
            for (c in s) {
                when {
                    c == '\\' -> append("\\\\")
                    c == '\'' -> append("\\'")
                    c == '"' -> append("\\\"")
                    c == '\n' -> append("\\n")
                    c == '\r' -> append("\\r")
                    // Other control characters become \xNN escapes, for instance a tab becomes
                    // \x09.
                    c < ' ' || c == '\u007f' -> append("\\x%02x".format(c.code))
                    else -> append(c)
                }
            }
        }
    }

    companion object {
        /**
         * ProbeResult를 텍스트로 포맷
         */
        fun formatResult(result: ProbeResult): String {
            // An empty string lets callers append nothing when there were no API nodes.
            if (result.endpoints.isEmpty()) return ""
            val sb = StringBuilder()
            sb.appendLine("## API 응답 구조 (실측 결과 — 추측 금지)")
            for (ep in result.endpoints) {
                // Every non-200 status, including -1 and 401, becomes an ERROR line that uses the
                // stored error text.
                if (ep.status != 200) {
                    sb.appendLine("- ${ep.method} ${pathWithQuery(ep.url)} → ERROR ${ep.status}: ${ep.error ?: "unknown"}")
                    continue
                }
                val line = buildString {
                    // A confirmEndpoints placeholder shows as "confirmed" with no keys.
                    append("- ${ep.method} ${pathWithQuery(ep.url)} → ${ep.responseType}")
                    ep.keys?.let { append(", keys=[${it.joinToString(",")}]") }
                    ep.nestedKeys?.forEach { (key, nkeys) ->
                        append(", ${key}={${nkeys.joinToString(",")}}")
                    }
                }
                sb.appendLine(line)
            }
            // 1500자 제한
            val text = sb.toString()
            // The cut at 1500 characters can end in the middle of a line, and "\n..." marks the
            // truncation.
            return if (text.length > 1500) text.take(1500) + "\n..." else text
        }

        private fun pathWithQuery(url: String): String {
            return try {
                val uri = URI(url)
                uri.path + (uri.query?.let { "?$it" } ?: "")
            } catch (_: Exception) {
                url
            }
        }
    }
}
