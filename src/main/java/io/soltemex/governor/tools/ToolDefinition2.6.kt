package io.soltemex.governor.tools

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.hlw.runner.HlwRunner2
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.knowledge.KnowledgeService
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Excerpt of ToolDefinition2: shows its fields and the grep, RAG search and HTTP request tools.
// The other members of the class are declared in other parts.
// Used here, declared in other parts:
//   private fun resolvePath(s1: String): String
class ToolDefinition2(
    private val swissKnifeContext: SwissKnifeContext? = null,
    private val knowledge: KnowledgeService? = null,
    private val runner: HlwRunner2? = null,
    private val workflowStore: WorkflowStore? = null,
    private val basePath: String? = ".",
    private val knowledgeId: Long? = null
) {

    companion object

    // ========== Tool Implementations ==========

    private fun runGrep(params: JsonObject): ToolResult {
        val pattern = params["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'pattern' parameter required", isError = true)
        val path = params["path"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString()
            ?: "."
        val glob = params["glob"]?.jsonPrimitive?.contentOrNull
        val contextLines = params["context_lines"]?.jsonPrimitive?.intOrNull ?: 0
        val maxMatches = params["max_matches"]?.jsonPrimitive?.intOrNull ?: 50

        val resolvedPath = resolvePath(path)
        val cmd = mutableListOf("grep", "-rn")
        if (contextLines > 0) cmd.addAll(listOf("-C", "$contextLines"))
        cmd.add("--max-count=$maxMatches")
        if (glob != null) cmd.add("--include=$glob")
        cmd.add("-E")
        // Pass the pattern via -e so a leading '-' is not taken as an option
        cmd.add("-e")
        cmd.add(pattern)
        cmd.add(resolvedPath)

        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        process.waitFor(10, TimeUnit.SECONDS)
        val output = process.inputStream.bufferedReader().readText().take(60000)

        return when (process.exitValue()) {
            0 -> ToolResult(output)
            1 -> ToolResult("No matches found for pattern: $pattern")
            else -> ToolResult("Search error (exit ${process.exitValue()}): $output", isError = true)
        }
    }

    private suspend fun ragSearch(params: JsonObject): ToolResult {
        val kb = knowledge
            ?: return ToolResult("RAG is not available", isError = true)
        val query = params["query"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'query' parameter required", isError = true)
        val topK = params["top_k"]?.jsonPrimitive?.intOrNull ?: 5

        val response = kb.search(query, topK)
        if (response.results.isEmpty()) {
            return ToolResult("No results found for: $query")
        }

        val formatted = response.results.mapIndexed { i, r ->
            "[${i + 1}] (score: ${"%.3f".format(r.score)}, source: ${r.documentName})\n${r.content.take(500)}"
        }.joinToString("\n---\n")

        return ToolResult("Found ${response.results.size} results:\n$formatted")
    }

    private fun httpRequest(params: JsonObject): ToolResult {
        val urlStr = params["url"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'url' parameter required", isError = true)
        val method = (params["method"]?.jsonPrimitive?.contentOrNull ?: "GET").uppercase()
        val body = params["body"]?.jsonPrimitive?.contentOrNull
        val headersJson = params["headers"]?.jsonPrimitive?.contentOrNull
        val timeoutMs = params["timeout_ms"]?.jsonPrimitive?.longOrNull ?: 30_000L

        val client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

        val reqBuilder = HttpRequest.newBuilder()
            .uri(URI.create(urlStr))
            .timeout(Duration.ofMillis(timeoutMs))

        if (headersJson != null) {
            try {
                val headers = Json.parseToJsonElement(headersJson).jsonObject
                for ((k, v) in headers.entries) {
                    reqBuilder.header(k, v.jsonPrimitive.content)
                }
            } catch (_: Exception) { /* ignore malformed headers */ }
        }

        if (body != null && method in listOf("POST", "PUT", "PATCH")) {
            reqBuilder.header("Content-Type", "application/json")
        }

        when (method) {
            "GET" -> reqBuilder.GET()
            "POST" -> reqBuilder.POST(HttpRequest.BodyPublishers.ofString(body ?: ""))
            "PUT" -> reqBuilder.PUT(HttpRequest.BodyPublishers.ofString(body ?: ""))
            "PATCH" -> reqBuilder.method("PATCH", HttpRequest.BodyPublishers.ofString(body ?: ""))
            "DELETE" -> reqBuilder.DELETE()
            else -> return ToolResult("Unsupported HTTP method: $method", isError = true)
        }

        return try {
            val response = client.send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString())
            val responseBody = response.body()?.take(60000) ?: ""
            val contentType = response.headers().firstValue("content-type").orElse("unknown")
            ToolResult(
                "HTTP ${response.statusCode()} ($contentType)\n$responseBody",
                isError = response.statusCode() >= 400
            )
        } catch (e: HttpTimeoutException) {
            ToolResult("HTTP request timed out after ${timeoutMs}ms", isError = true)
        } catch (e: Exception) {
            ToolResult("HTTP request failed: ${e.message}", isError = true)
        }
    }

}
