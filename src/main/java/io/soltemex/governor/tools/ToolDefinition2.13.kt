package io.soltemex.governor.tools

import io.soltemex.hlw.runner.HlwRunner2

class ToolDefinition2 {

    private val runner: HlwRunner2? = null

    /**
     * Tool output text; isError defaults to false, so a successful result needs only output.
     */
    data class ToolResult(
        val output: String,
        val isError: Boolean = false
    )

    private val apiKey: String? = null

    companion object {
        /** Timeout for delegated HLW execution (5 minutes). */
        private const val timeoutMillis = 5 * 60 * 1000L
    }

    // Single entry of a search result list.
    private data class SearchResult(
        val title: String,
        val url: String,
        val snippet: String
    )
}
