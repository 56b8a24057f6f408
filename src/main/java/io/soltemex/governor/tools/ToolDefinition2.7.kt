package io.soltemex.governor.tools

import io.soltemex.execution.impl.AnthropicProvider
import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.NativeSearchResult
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.hlw.runner.HlwRunner2
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.plugin.PluginRegistry
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ToolDefinition2(
    private val runner: HlwRunner2? = null,
    private val workflowStore: WorkflowStore? = null,
    private val apiKey: String? = null,
    private val pluginRegistry: PluginRegistry? = null,
    private val llmProvider: LlmProvider? = null
) {

    // ─── Web Search (provider-aware: LLM native → DuckDuckGo fallback) ───
    //
    // Dispatches to the provider's native web search:
    //
    //   GeminiProvider     → Gemini Grounding
    //   AnthropicProvider  → Anthropic Web Search
    //   OpenAIProvider     → OpenAI web_search
    //   other              → no native search, DuckDuckGo
    //   null               → DuckDuckGo directly
    //
    // A native exception, failure or empty result falls back to DuckDuckGo.
    // Every native attempt writes a [WEB_SEARCH] line to stdout.
    private suspend fun webSearch(params: JsonObject): ToolResult {
        // A missing, null or non-string query returns an error result before any provider is
        // tried.
        val query = params["query"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'query' parameter required", isError = true)
        // Defaults to 10 and is clamped to 1..15. For example, 40 becomes 15 and 0 becomes 1.
        val limit = (params["limit"]?.jsonPrimitive?.intOrNull ?: 10).coerceIn(1, 15)

        val provider = llmProvider ?: return searchDuckDuckGo(query, limit)

        // Providers without native search map to a null label and a null result. Nothing is logged
        // for them, and they go straight to DuckDuckGo.
        val (providerLabel, nativeResult) = try {
            when (provider) {
                is GeminiProvider -> "Gemini Grounding" to provider.nativeWebSearch(query, limit)
                is AnthropicProvider -> "Anthropic Web Search" to provider.nativeWebSearch(query, limit)
                is OpenAIProvider -> "OpenAI web_search" to provider.nativeWebSearch(query, limit)
                else -> null to null
            }
        } catch (e: Exception) {
            // Any exception from the native call is logged and swallowed as null to null, so the
            // search falls back instead of failing.
            println("[WEB_SEARCH] native exception (${provider::class.simpleName}): ${e.message}")
            null to null
        }

        // Native output is used only when the call succeeded and returned either sources or
        // non-blank text. A success with neither still falls back to DuckDuckGo.
        if (nativeResult != null && nativeResult.success && (nativeResult.sources.isNotEmpty() || nativeResult.text.isNotBlank())) {
            println("[WEB_SEARCH] $providerLabel SUCCESS sources=${nativeResult.sources.size}")
            return formatGroundingResult(query, nativeResult)
        }
        // A fallback is logged only when a native attempt returned a result. The query is cut to
        // 50 characters in the log.
        if (nativeResult != null) {
            println("[WEB_SEARCH] $providerLabel empty/fail → DuckDuckGo fallback (query='${query.take(50)}')")
        }
        return searchDuckDuckGo(query, limit)
    }

    private fun formatGroundingResult(query: String, result: NativeSearchResult): ToolResult {
        val sb = StringBuilder()
        sb.appendLine("=== Web Search Results (Gemini Grounding) ===")
        sb.appendLine("Query: $query")
        sb.appendLine()
        // The summary section is omitted entirely when the text is blank.
        if (result.text.isNotBlank()) {
            sb.appendLine("Summary:")
            sb.appendLine(result.text)
            sb.appendLine()
        }
        if (result.sources.isNotEmpty()) {
            sb.appendLine("Sources:")
            // Sources are numbered from 1 in list order.
            result.sources.forEachIndexed { i, src ->
                sb.appendLine("[${i + 1}] ${src.title}")
                sb.appendLine("    ${src.url}")
                // Blank snippets are left out, so an entry can be just two lines.
                if (src.snippet.isNotBlank()) {
                    sb.appendLine("    ${src.snippet}")
                }
            }
        }
        return ToolResult(output = sb.toString())
    }

    private fun serpApiSearch(query: String, limit: Int, apiKey: String): ToolResult {
        val url = "https://serpapi.com/search.json?q=${URLEncoder.encode(query, "UTF-8")}&num=$limit&api_key=$apiKey&hl=ko"
        // Failures from sending, parsing or a non-object element are turned into an error result
        // carrying the exception message.
        return try {
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            val request = HttpRequest.newBuilder()
                .uri(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            // Status 400 and above is reported without reading the body. Every lower status is
            // parsed as JSON.
            if (response.statusCode() >= 400) return ToolResult("SerpAPI error: HTTP ${response.statusCode()}", isError = true)
            val data = Json.parseToJsonElement(response.body()).jsonObject
            // take(limit) caps the list even if the service returns more. A missing
            // organic_results array yields a non-error "No search results".
            val results = data["organic_results"]?.jsonArray?.take(limit)?.map {
                val obj = it.jsonObject
                SearchResult(
                    title = obj["title"]?.jsonPrimitive?.contentOrNull ?: "",
                    url = obj["link"]?.jsonPrimitive?.contentOrNull ?: "",
                    snippet = obj["snippet"]?.jsonPrimitive?.contentOrNull ?: ""
                )
            } ?: return ToolResult("No search results")
            formatResults(results)
        } catch (e: Exception) { ToolResult("SerpAPI search failed: ${e.message}", isError = true) }
    }

    private fun googleCseSearch(query: String, limit: Int, apiKey: String, cx: String): ToolResult {
        val url = "https://www.googleapis.com/customsearch/v1?q=${URLEncoder.encode(query, "UTF-8")}&num=$limit&key=$apiKey&cx=$cx"
        return try {
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            val request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() >= 400) return ToolResult("Google CSE error: HTTP ${response.statusCode()}", isError = true)
            val data = Json.parseToJsonElement(response.body()).jsonObject
            val results = data["items"]?.jsonArray?.take(limit)?.map {
                val obj = it.jsonObject
                SearchResult(obj["title"]?.jsonPrimitive?.contentOrNull ?: "", obj["link"]?.jsonPrimitive?.contentOrNull ?: "", obj["snippet"]?.jsonPrimitive?.contentOrNull ?: "")
            } ?: return ToolResult("No search results")
            formatResults(results)
        } catch (e: Exception) { ToolResult("Google CSE search failed: ${e.message}", isError = true) }
    }

    private fun bingSearch(query: String, limit: Int, apiKey: String): ToolResult {
        val url = "https://api.bing.microsoft.com/v7.0/search?q=${URLEncoder.encode(query, "UTF-8")}&count=$limit&mkt=ko-KR"
        return try {
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            val request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(15))
                .header("Ocp-Apim-Subscription-Key", apiKey).GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() >= 400) return ToolResult("Bing error: HTTP ${response.statusCode()}", isError = true)
            val data = Json.parseToJsonElement(response.body()).jsonObject
            // Bing nests results under webPages.value, and the title comes from "name" rather than
            // "title".
            val results = data["webPages"]?.jsonObject?.get("value")?.jsonArray?.take(limit)?.map {
                val obj = it.jsonObject
                SearchResult(obj["name"]?.jsonPrimitive?.contentOrNull ?: "", obj["url"]?.jsonPrimitive?.contentOrNull ?: "", obj["snippet"]?.jsonPrimitive?.contentOrNull ?: "")
            } ?: return ToolResult("No search results")
            formatResults(results)
        } catch (e: Exception) { ToolResult("Bing search failed: ${e.message}", isError = true) }
    }

    companion object
}
