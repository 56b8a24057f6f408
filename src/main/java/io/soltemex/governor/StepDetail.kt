package io.soltemex.governor

/**
 * 단계 실행 상세 정보 (URL, Method, 상태 코드, 출력 등)
 */
data class StepDetail(
    val url: String? = null,
    val method: String? = null,
    val statusCode: Int? = null,
    val responseBody: String? = null,
    val error: String? = null,
    val actionType: String? = null,
    val input: String? = null,
    val output: String? = null,
    val thought: String? = null,
    val exitCode: Int? = null
)
