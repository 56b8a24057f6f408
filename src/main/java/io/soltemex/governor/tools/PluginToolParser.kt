package io.soltemex.governor.tools

/**
 * 플러그인 도구 이름 해석 — "plugin_{플러그인}__{액션}"
 *
 * 플러그인 이름에 밑줄이 들어갈 수 있어 구분자는 이중 밑줄이다. 이중 밑줄이 없으면
 * 첫 밑줄에서 나눈다 ("plugin_slack_send" → slack, send). 어느 쪽이든 비면 null.
 */
object PluginToolParser {
    private const val PREFIX = "plugin_"

    fun parse(toolName: String): Pair<String, String>? {
        if (!toolName.startsWith(PREFIX)) return null
        val rest = toolName.removePrefix(PREFIX)
        val sep = if ("__" in rest) "__" else "_"
        val plugin = rest.substringBefore(sep)
        val action = rest.substringAfter(sep, "")
        return if (plugin.isBlank() || action.isBlank()) null else plugin to action
    }
}
