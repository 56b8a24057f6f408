package io.soltemex.execution.impl

/**
 * Provider 내장 웹 검색 (Gemini grounding) 결과.
 */
data class NativeSearchResult(
    val isSuccess: Boolean,
    val error: String?,
    val text: String,
    val sources: List<NativeSearchSource>
)

/**
 * 검색 결과의 출처 1건.
 */
data class NativeSearchSource(
    val url: String,
    val title: String,
    val snippet: String = ""
)
