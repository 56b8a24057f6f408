package io.soltemex.governor.tools

import io.soltemex.hlw.runner.HlwRunner2
import io.soltemex.platform.store.PlatformStore
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class ToolDefinition2 (
    private val runner: HlwRunner2? = null,
    private val jdbcUrl: String? = null,
    private val apiKey: String? = null,
    private val basePath: String? = null,
    private val platformStore: PlatformStore? = null
) {

    // ========================================
    // Web Search Tools
    // ========================================

    /**
     * DuckDuckGo 검색 (API 키 불필요)
     *
     * HTML 검색 결과에서 제목 + URL + 요약을 추출. 최대 maxResults건.
     */
    private fun searchDuckDuckGo(query: String, maxResults: Int): ToolResult {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = "https://html.duckduckgo.com/html/?q=$encoded"

        return try {
            val client = java.net.http.HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(10))
                .build()
            val request = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(url))
                .timeout(java.time.Duration.ofSeconds(15))
                .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .GET()
                .build()

            val response = client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() >= 400) {
                return ToolResult("DuckDuckGo error: HTTP ${response.statusCode()}", isError = true)
            }

            val html = response.body()
            val results = mutableListOf<SearchResult>()

            // DuckDuckGo HTML 결과 파싱 — 제목 + URL, 요약
            val titlePattern = Regex("""<a rel="nofollow" class="result__a" href="(.*?)">(.*?)</a>""")
            val snippetPattern = Regex("""<a class="result__snippet"[^>]*>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL)

            val titleMatches = titlePattern.findAll(html).toList()
            val snippetMatches = snippetPattern.findAll(html).toList()

            for (i in titleMatches.indices.take(maxResults)) {
                val rawUrl = titleMatches[i].groupValues[1]
                // DuckDuckGo URL은 redirect 형태 — uddg= 파라미터에서 실제 URL 추출
                val actualUrl = Regex("""uddg=([^&]+)""").find(rawUrl)?.let {
                    java.net.URLDecoder.decode(it.groupValues[1], "UTF-8")
                } ?: rawUrl

                val title = titleMatches[i].groupValues[2]
                    .replace(Regex("<.*?>"), "").trim()
                val snippet = snippetMatches.getOrNull(i)?.groupValues?.get(1)
                    ?.replace(Regex("<.*?>"), "")?.trim() ?: ""

                results.add(SearchResult(title, actualUrl, snippet))
            }

            if (results.isEmpty()) ToolResult("No search results") else formatResults(results)

        } catch (e: Exception) {
            ToolResult("DuckDuckGo search failed: ${e.message}", isError = true)
        }
    }

    private fun formatResults(results: List<SearchResult>): ToolResult {
        if (results.isEmpty()) return ToolResult("No search results")
        val formatted = results.mapIndexed { i, r ->
            "[${i + 1}] ${r.title}\n    ${r.url}\n    ${r.snippet}"
        }.joinToString("\n\n")
        return ToolResult("${results.size} search results:\n\n$formatted")
    }

    // ========================================
    // Database Tools (JDBC)
    // ========================================

    /**
     * SQL 쿼리 실행 — 내부 DB (jdbcUrl) 또는 외부 DB (동적 host/user/password)
     *
     * 파라미터로 접속 정보를 받으면 해당 DB에 직접 접속.
     * 없으면 기본 jdbcUrl (내부 DB) 사용.
     */
    private fun executeSql(parameters: JsonObject): ToolResult {
        val sql = parameters["sql"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'sql' parameter required", isError = true)
        val maxRows = parameters["max_rows"]?.jsonPrimitive?.intOrNull ?: 100

        // 동적 외부 DB 접속 파라미터 (대화 중 DB 정보 지정)
        val extDatabase = parameters["database"]?.jsonPrimitive?.contentOrNull
        val extHost = parameters["host"]?.jsonPrimitive?.contentOrNull
        val extPort = parameters["port"]?.jsonPrimitive?.intOrNull
        val extUser = parameters["user"]?.jsonPrimitive?.contentOrNull
        val extPassword = parameters["password"]?.jsonPrimitive?.contentOrNull

        val lower = sql.lowercase().trim()
        if (dangerousSqlPrefixes.any { lower.startsWith(it) }) {
            return ToolResult("BLOCKED: Dangerous SQL operation detected. Use with explicit user confirmation.", isError = true)
        }

        // 외부 DB 동적 접속 판별
        val connectionUrl: String
        val connectionUser: String?
        val connectionPassword: String?

        if (extHost != null) {
            // Case 1: 외부 DB — 대화 중 제공된 동적 접속 정보
            val port = extPort ?: 3306
            val db = extDatabase ?: "information_schema"
            connectionUrl = "jdbc:mysql://$extHost:$port/$db?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC"
            connectionUser = extUser ?: "root"
            connectionPassword = extPassword
            println("[DB-QUERY] Dynamic connection: $extHost:$port/$db user=$connectionUser")
        } else if (extDatabase != null && jdbcUrl != null) {
            // Case 2: 내부 DB의 다른 스키마
            connectionUrl = jdbcUrl.replace(Regex("/[^?]+\\?"), "/$extDatabase?")
            connectionUser = apiKey
            connectionPassword = basePath
        } else {
            // Case 3: 기본 내부 DB
            connectionUrl = jdbcUrl ?: return ToolResult("Database not configured. Provide host/port/user/password parameters for external DB.", isError = true)
            connectionUser = apiKey
            connectionPassword = basePath
        }

        return try {
            java.sql.DriverManager.getConnection(connectionUrl, connectionUser, connectionPassword).use { conn ->
                val stmt = conn.createStatement()
                stmt.maxRows = maxRows

                if (lower.startsWith("select") || lower.startsWith("show") || lower.startsWith("describe") || lower.startsWith("explain")) {
                    val rs = stmt.executeQuery(sql)
                    val meta = rs.metaData
                    val colCount = meta.columnCount
                    val headers = (1..colCount).map { meta.getColumnLabel(it) }

                    val rows = mutableListOf<List<String>>()
                    while (rs.next() && rows.size < maxRows) {
                        rows.add((1..colCount).map { rs.getString(it) ?: "NULL" })
                    }

                    val headerLine = headers.joinToString(" | ")
                    val separator = headers.map { "-".repeat(it.length.coerceAtLeast(4)) }.joinToString("-+-")
                    val dataLines = rows.joinToString("\n") { " ${it.joinToString(" | ")} " }
                    ToolResult("$headerLine\n$separator\n$dataLines\n\n(${rows.size} rows)")
                } else {
                    val affected = stmt.executeUpdate(sql)
                    ToolResult("Query executed successfully. $affected row(s) affected.")
                }
            }
        } catch (e: Exception) {
            ToolResult("SQL error: ${e.message}", isError = true)
        }
    }

}
