/*
 * Serves a POST /probe endpoint that checks the requested URL, scheme and method and then makes
 * the real HTTP call through probe, answering with status, headers, body and timing, or with a
 * ProbeErrorResponse carrying 400 or 502. Separately, parseApiCatalog scans text chunks with three
 * regex patterns (headings, markdown table rows, inline mentions) and uses splitBaseAndPath,
 * extractExampleBody and deriveSummary on each match. It then filters the entries, narrows them by
 * port for known scopes, fills in missing base URLs and sorts them. All parsing state lives in
 * locals, so calls do not affect each other.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import io.soltemex.server.dto.platform.ProbeErrorResponse
import io.soltemex.server.dto.platform.ProbeRequest
import io.soltemex.server.dto.platform.ProbeResponse

object ApiProbe {
/*
 * API Probe — 카탈로그 파싱, 실제 HTTP 호출
 */

/** 응답 본문 최대 크기 (5MB) */
private const val MAX_RESPONSE_BYTES = 5242880L

/** 지원하는 HTTP 메서드 목록 */
val HTTP_METHODS = setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS")

/** 메서드 정렬 순서 (GET → POST → PUT → PATCH → DELETE) */
val methodOrder = mapOf("GET" to 0, "POST" to 1, "PUT" to 2, "PATCH" to 3, "DELETE" to 4)

/**
 * 프로브 라우트 등록 (/probe)
 */
fun Route.registerProbeRoute() {
    // Checks run in a fixed order: body parse, URL syntax, scheme, method, then the call. The
    // first failure sends its response and returns, so later steps never see bad input.
    route("/probe") {
        // POST /probe
        post {
            try {
                // A malformed body throws BadRequestException, which the outer catch handles; the
                // request is unavailable there, so its reply uses method UNKNOWN and an empty url.
                val request = call.receive<ProbeRequest>()

                // URL 검증
                val uri = try {
                    // The URI constructor only checks syntax, so a string with no scheme still
                    // parses with a null scheme and is rejected by the next check.
                    URI(request.url)
                } catch (e: Exception) {
                    call.respond(HttpStatusCode.BadRequest, ProbeErrorResponse(
                        success = false,
                        method = request.method.uppercase(),
                        url = request.url,
                        error = "Invalid URL: ${e.message}",
                        suggestion = "Provide a valid HTTP/HTTPS URL"
                    ))
                    return@post
                }

                // The comparison is case-sensitive, so only lowercase http and https pass.
                if (uri.scheme !in listOf("http", "https")) {
                    call.respond(HttpStatusCode.BadRequest, ProbeErrorResponse(
                        success = false,
                        method = request.method.uppercase(),
                        url = request.url,
                        error = "Unsupported scheme: ${uri.scheme}",
                        suggestion = "Only HTTP and HTTPS URLs are supported"
                    ))
                    return@post
                }

                // Uppercasing lets "get" pass as GET. HEAD and OPTIONS are accepted here even
                // though the catalog parser never produces them.
                val method = request.method.uppercase()
                if (method !in HTTP_METHODS) {
                    call.respond(HttpStatusCode.BadRequest, ProbeErrorResponse(
                        success = false,
                        method = method,
                        url = request.url,
                        error = "Unsupported method: $method",
                        suggestion = "Supported methods: ${HTTP_METHODS.joinToString(", ")}"
                    ))
                    return@post
                }

                // Only IOException maps to 502. This covers refused connections and timeouts,
                // since SocketTimeoutException is an IOException. Other exception types propagate
                // out of the handler.
                val response = try {
                    probe(uri, method, request)
                } catch (e: java.io.IOException) {
                    call.respond(HttpStatusCode.BadGateway, ProbeErrorResponse(
                        success = false,
                        method = method,
                        url = request.url,
                        error = "Probe failed: ${e.message}",
                        suggestion = "Check that the target host is reachable"
                    ))
                    return@post
                }
                // Sent with the default 200 status even when the target answered 4xx or 5xx; the
                // target's own code is inside ProbeResponse.
                call.respond(response)

            } catch (e: io.ktor.server.plugins.BadRequestException) {
                call.respond(HttpStatusCode.BadRequest, ProbeErrorResponse(
                    success = false,
                    method = "UNKNOWN",
                    url = "",
                    error = "Invalid JSON: ${e.message}",
                    suggestion = "Ensure request body is valid JSON with 'url' field"
                ))
            }
        }
    }
}

/**
 * API 카탈로그 파싱 — RAG 청크에서 엔드포인트 추출
 *
 * 패턴 1 (헤더 스타일): #### GET /api/v1/... — description
 * 패턴 2 (인라인 스타일): GET /api/... (inline table cells)
 * 패턴 3 (markdown table): | METHOD | PATH | Description |
 *
 * @param scopeHint 스코프 이름 — 서버 도메인 결정에 사용 (e.g. "skymall", "skystock")
 */
fun parseApiCatalog(chunks: List<String>, scopeHint: String): List<ApiCatalogEntry> {
    val endpoints = mutableListOf<ApiCatalogEntry>()
    // One set is shared across all chunks and all three patterns, so the first pattern to yield a
    // given "METHOD /path" wins. The loop order (headers, then tables, then inline) gives headers
    // priority.
    val seen = mutableSetOf<String>() // dedup "METHOD /path"

    // Pattern 1: #### GET /api/v1/... — description
    val headerPattern = Regex(
        """^#{1,4}\s+(GET|POST|PUT|DELETE|PATCH)\s+((?:https?://[^\s]+)?/[^\s—]+)\s*(?:—\s*(.+?))?$""",
        RegexOption.MULTILINE
    )
    // Pattern 2: inline 매칭
    // "GET" 같은 일반 영단어 오탐 방지: 앞에 줄 시작 or 공백, 뒤에 / 필수
    val inlinePattern = Regex(
        """(?:^|\s|[|`])(GET|POST|PUT|DELETE|PATCH)\s+((?:https?://[^\s,|`]+)?/[a-zA-Z0-9/_{}?=&.\-]+)""",
        RegexOption.MULTILINE
    )
    // Pattern for base URL extraction: "server: http://host:port", "base_url: ...", etc.
    val serverPattern = Regex(
        """(?:base[_\s]?url|server|host)\s*[:=]\s*(https?://[^\s,|`"']+)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )
    // Pattern 3: markdown table — | METHOD | PATH | Description |
    val mdTablePattern = Regex(
        """\|\s*(GET|POST|PUT|DELETE|PATCH)\s*\|\s*(`?/[^|`]+`?)\s*\|\s*([^|]*)\s*\|""",
        RegexOption.MULTILINE
    )

    for (chunk in chunks) {
        // Extract base URL from context
        var baseUrl = ""
        serverPattern.find(chunk)?.let { baseUrl = BaseUrlTrimmer.extractBaseUrl(it) }
        if (baseUrl.isEmpty()) {
            val host = Regex("""(https?://[^/\s]+)""").find(chunk)?.groupValues?.get(1)
            if (host != null) baseUrl = host.trimEnd('/')
        }

        // Pattern 1: structured headers (highest priority)
        for (match in headerPattern.findAll(chunk)) {
            val method = match.groupValues[1].uppercase()
            val rawPath = match.groupValues[2].trim()
            val desc = match.groupValues[3].trim().ifBlank { "$method $rawPath" }
            // An absolute URL in the heading supplies its own base, which overrides the chunk's
            // base below.
            val (derivedBase, path) = splitBaseAndPath(rawPath, baseUrl)
            val key = "$method $path"
            // Duplicates are skipped before the slash check, and a key is added only after both
            // checks pass, so a rejected path never blocks a later valid match.
            if (key in seen) continue
            if (!path.startsWith("/")) continue
            seen.add(key)

            // The body search starts at the last character of the matched heading line.
            val body = extractExampleBody(chunk, match.range.last, method)
            endpoints.add(ApiCatalogEntry(
                method = method, path = path,
                baseUrl = derivedBase.ifEmpty { baseUrl },
                description = desc, body = body, scope = scopeHint
            ))
        }

        // Pattern 3: markdown table — | METHOD | PATH | Description |
        for (match in mdTablePattern.findAll(chunk)) {
            val method = match.groupValues[1].uppercase()
            // Table cells may wrap the path in backticks, e.g. "`/api/x`" becomes "/api/x". The
            // regex already requires a leading slash, so no base splitting is needed here.
            val path = match.groupValues[2].trim().removeSurrounding("`").trim()
            val desc = match.groupValues[3].trim()
            val key = "$method $path"
            if (key in seen) continue
            if (!path.startsWith("/")) continue
            seen.add(key)

            val summary = desc.ifBlank { "$method $path" }
            endpoints.add(ApiCatalogEntry(
                method = method, path = path, baseUrl = baseUrl,
                description = summary, scope = scopeHint
            ))
        }

        // Pattern 2: inline 매칭 (보조)
        for (match in inlinePattern.findAll(chunk)) {
            val method = match.groupValues[1].uppercase()
            val rawPath = match.groupValues[2].trim()
            val (derivedBase, path) = splitBaseAndPath(rawPath, baseUrl)
            val key = "$method $path"
            if (key in seen) continue
            if (!path.startsWith("/")) continue
            seen.add(key)

            // Inline mentions have no structured description, so it is recovered from the
            // surrounding lines.
            val desc = deriveSummary(chunk, match.range, method, path)
            val base = derivedBase.ifEmpty { baseUrl }
            endpoints.add(ApiCatalogEntry(
                method = method, path = path, baseUrl = base,
                description = desc, scope = scopeHint
            ))
        }
    }

    // Post-filtering
    val filtered = endpoints.filter { ep ->
        val p = ep.path
        // "/api/" is five characters, so at least one more character is required.
        if (!p.startsWith("/api/") || p.length < 6) return@filter false
        // Drops query-like paths, which the inline pattern can capture because its character set
        // allows '=' and '&'.
        if (p.contains("=")) return@filter false
        // 마지막 세그먼트가 짧고 path 변수가 없으면 /api/xx 형태만 유지
        p.substringAfterLast("/").length >= 3 || p.contains("{") || p.count { it == '/' } == 2
    }

    // Port-based split resolution:
    // scope 이름 → 알려진 서버 포트 매핑으로 올바른 서버의 엔드포인트만 유지.
    // 알려지지 않은 scope는 그대로 유지.
    val knownPorts = mapOf("skymall" to "9090", "skystock" to "9091")
    val knownServers = mapOf(
        "skymall" to "http://shop-server.example:9090",
        "skystock" to "http://shop-server.example:9091"
    )

    val correctPort = knownPorts[scopeHint.lowercase()]
    val portFiltered = if (correctPort != null) {
        filtered.filter { ep ->
            ep.baseUrl.isEmpty()
                || ep.baseUrl.contains(":$correctPort")
                || knownPorts.values.none { it != correctPort && ep.baseUrl.contains(":$it") }
        }
    } else {
        filtered
    }

    // /api/ 프리픽스 보정: /api 가 빠진 중복 엔트리 제거
    val filteredPaths = filtered.map { it.path }.toSet()
    val withApiPrefix = portFiltered.filter { ep ->
        // /api/ 로 이미 시작하거나, /api + path 형태의 엔트리가 없으면 유지
        ep.path.startsWith("/api/") || ("/api" + ep.path) !in filteredPaths
    }

    // baseUrl 없는 엔드포인트에 알려진 서버 주입
    val serverUrl = knownServers[scopeHint.lowercase()] ?: ""
    // Only blank bases are filled in, and only for scopes with a known server; other blank bases
    // stay blank.
    val withBase = withApiPrefix.map { ep ->
        if (ep.baseUrl.isBlank() && serverUrl.isNotBlank()) {
            ep.copy(baseUrl = serverUrl)
        } else {
            ep
        }
    }

    // compareBy applies PathSortKey only to entries that tie on MethodSortKey.
    return withBase.sortedWith(
        compareBy(
            MethodSortKey,
            PathSortKey
        )
    )
}

/** path에 절대 URL이 포함된 경우 baseUrl 추출, path는 [/api... ] 형태로 정규화 */
private fun splitBaseAndPath(rawPath: String, fallbackBase: String): Pair<String, String> {
    if (rawPath.startsWith("http")) {
        return try {
            val uri = java.net.URI(rawPath)
            val schemeHost = "${uri.scheme}://${uri.host}${if (uri.port > 0 && uri.port != 80 && uri.port != 443) ":${uri.port}" else ""}"
            // uri.path excludes the query string and fragment.
            schemeHost to uri.path
        } catch (e: Exception) {
            // On parse failure the raw path still starts with "http", so callers drop it through
            // their startsWith("/") check.
            fallbackBase to rawPath
        }
    }
    return fallbackBase to rawPath
}

/** 요청 예시 JSON 본문 추출 — 다음 엔드포인트 시작 전까지만 */
private fun extractExampleBody(chunk: String, afterHeader: Int, method: String): String? {
    // No example body is looked up for GET, HEAD or DELETE.
    if (method in listOf("GET", "HEAD", "DELETE")) return null
    // coerceAtMost keeps substring in range when the heading ends the chunk.
    val afterRegion = chunk.substring(afterHeader.coerceAtMost(chunk.length))
    // 다음 엔드포인트 헤더 시작 전 잘라냄
    val nextEndpoint = Regex("""^#{1,4}\s+(GET|POST|PUT|DELETE|PATCH)\s+/""", RegexOption.MULTILINE)
    // Cutting at the next endpoint heading keeps a later endpoint's JSON from being attached to
    // this one.
    val trimmed = nextEndpoint.find(afterRegion)?.let { afterRegion.substring(0, it.range.first) } ?: afterRegion
    // Request Body 이후 json 블록만 (Response 블록 제외) — case-insensitive
    val rbIdx = trimmed.indexOf("Request Body", ignoreCase = true)
    // Searching after "Request Body" skips earlier response examples; if the label is absent, the
    // whole region is searched.
    val searchRegion = if (rbIdx >= 0) trimmed.substring(rbIdx) else trimmed
    // Takes the first fenced block, with the json tag optional; the lazy group stops at the first
    // closing fence.
    val jsonMatch = Regex("""```(?:json)?\s*\n([\s\S]*?)```""").find(searchRegion)
    return if (jsonMatch != null) {
        cleanJsonPlaceholders(jsonMatch.groupValues[1].trim())
    } else null
}

/** JSON 스키마 placeholder → 빈 문자열 */
private fun cleanJsonPlaceholders(json: String): String {
    // Example: {"name": "string (user name)", "role": "ADMIN|USER (role)"} becomes {"name": "",
    // "role": ""}. The enum rule needs a preceding colon, so it touches only values.
    var result = json
    // "string (설명)" → ""
    result = result.replace(Regex("""\"string\s*\([^\"]*\)\"""") , "\"\"")
    // "string" → ""
    result = result.replace(Regex("""\"string\"""") , "\"\"")
    // : "ENUM_A|ENUM_B (설명)" → : ""
    result = result.replace(Regex(""":\s*\"[A-Z_|]+\s*\([^\"]*\)\"""") , ": \"\"")
    return result
}

/** 같은 라인 또는 다음 라인에서 설명 추출 — em dash / 테이블 / 수직선 */
private fun deriveSummary(chunk: String, matchRange: IntRange, method: String, path: String): String {
    val lines = chunk.lines()
    // pos holds each line's start offset, counting one newline character per line.
    var pos = 0
    var sameLineIdx = 0
    for ((i, line) in lines.withIndex()) {
        // Selects the line that contains the match's start offset.
        if (pos + line.length > matchRange.first) { sameLineIdx = i; break }
        pos += line.length + 1
    }
    val lineAfterMatch = lines.getOrNull(sameLineIdx) ?: ""
    // Same-line after em dash or regular dash
    val sameLineDesc = lineAfterMatch
        .substringAfter("—", lineAfterMatch.substringAfter(path, "").substringAfter(" - ", ""))
        .trim()
    // Prefers text after an em dash anywhere on the line, else text after " - " that follows the
    // path, e.g. "GET /api/items — list items" gives "list items".
    if (sameLineDesc.isNotBlank() && sameLineDesc.length > 1 && sameLineDesc != lineAfterMatch) {
        return sameLineDesc.take(100)
    }
    // Same-line after the matched path — cut at the first backtick or table separator
    val afterPath = lineAfterMatch.substringAfter(path, "")
        .replace(Regex("""^[\s:—\-|]+"""), "")
        .replace(Regex("""[|`]+.*"""), "")  // strip backticks, tables, keep clean desc
        .trim()
    // Strips leading separators and cuts at the first pipe or backtick, e.g. "GET /api/orders:
    // fetch orders" gives "fetch orders".
    if (afterPath.isNotBlank() && afterPath.length > 2) {
        return afterPath.take(100)
    }
    // Next line: plain text (not another endpoint)
    val nextLine = (lines.getOrNull(sameLineIdx + 1) ?: "").trim()
    val cleanNext = nextLine
        .removePrefix("//").removePrefix("#")
        .removePrefix("-").removePrefix("*")
        .trim()
    if (cleanNext.isNotBlank() && !cleanNext.startsWith("GET ")
        && !cleanNext.startsWith("POST ") && !cleanNext.startsWith("PUT ")
        && !cleanNext.startsWith("DELETE ") && !cleanNext.startsWith("PATCH ")
        && cleanNext.length > 2
    ) {
        return cleanNext.take(100)
    }
    // The last fallback matches the default used in parseApiCatalog's other branches.
    return "$method $path"
}

/** 실제 HTTP 호출 — 상태, 헤더, 본문(최대 5MB), 소요 시간 수집 */
fun probe(uri: URI, method: String, request: ProbeRequest): ProbeResponse {
    val startTime = System.currentTimeMillis()
    // openConnection does not connect yet; the connection is made when the output stream or
    // responseCode is first used.
    val conn = uri.toURL().openConnection() as HttpURLConnection
    try {
        // HttpURLConnection 은 PATCH 를 지원하지 않으므로 POST + override 헤더로 전송
        conn.requestMethod = if (method == "PATCH") "POST" else method
        if (method == "PATCH") {
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        }
        // request.timeout sets both the connect and read timeouts in milliseconds;
        // HttpURLConnection treats 0 as no timeout.
        conn.connectTimeout = request.timeout
        conn.readTimeout = request.timeout
        conn.instanceFollowRedirects = true
        conn.doInput = true
        // Caller headers are set after the override header, so a caller-supplied
        // X-HTTP-Method-Override replaces it.
        request.headers.forEach { (key, value) ->
            conn.setRequestProperty(key, value)
        }

        // A body is sent for POST, PUT, PATCH, DELETE and OPTIONS, but never for GET or HEAD.
        if (request.body != null && method != "GET" && method != "HEAD") {
            conn.doOutput = true
            if (request.headers.none { it.key.equals("Content-Type", ignoreCase = true) }) {
                conn.setRequestProperty("Content-Type", "application/json")
            }
            // Closing the stream completes the request body before responseCode is read.
            conn.outputStream.use { out ->
                out.write(request.body.toByteArray(Charsets.UTF_8))
            }
        }

        val responseCode = conn.responseCode
        val responseMessage = conn.responseMessage ?: ""
        // For 4xx and 5xx, getInputStream would throw, so errorStream is read instead. It can be
        // null when there is no body, hence the null-safe use below.
        val stream = if (responseCode >= 400) {
            conn.errorStream
        } else {
            conn.inputStream
        }

        var truncated = false
        val bytes = ByteArrayOutputStream().use { out ->
            stream?.use { input ->
                val buffer = ByteArray(8192)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    total += read
                    // The total is checked before writing, so the read that crosses the limit is
                    // dropped. For example, with 5,242,000 bytes kept, an 8192-byte read makes the
                    // total 5,250,192, so that read is discarded and 5,242,000 bytes remain.
                    if (total > MAX_RESPONSE_BYTES) {
                        truncated = true
                        break
                    }
                    out.write(buffer, 0, read)
                }
            }
            out.toByteArray()
        }

        // The duration covers connecting, sending and reading the body, but not header collection.
        val durationMs = System.currentTimeMillis() - startTime
        // size counts only the bytes kept, not the full length of a truncated response.
        val size = bytes.size.toLong()
        val bodyText = if (truncated) {
            String(bytes, Charsets.UTF_8) + "\n\n[TRUNCATED: Response body exceeded 5MB limit]"
        } else {
            String(bytes, Charsets.UTF_8)
        }

        val responseHeaders = LinkedHashMap<String, String>()
        var index = 0
        while (true) {
            // Index 0 is the status line, which has a null key and is skipped. The loop ends when
            // getHeaderField returns null. For repeated names the last value wins, while
            // LinkedHashMap keeps first-insertion order.
            val key = conn.getHeaderFieldKey(index)
            val value = conn.getHeaderField(index) ?: break
            if (key != null) {
                responseHeaders[key] = value
            }
            index++
        }
        return ProbeResponse(responseCode, responseMessage, responseHeaders, bodyText, durationMs, size)
    } finally {
        // Runs on every exit, including IOException thrown by the calls above.
        conn.disconnect()
    }
}
}
