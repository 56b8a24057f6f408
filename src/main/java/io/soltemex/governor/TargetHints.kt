package io.soltemex.governor

/**
 * 블루프린트 Draft가 다루는 대상 경로 힌트
 */
data class TargetHints(
    val primaryPaths: List<String> = emptyList()
)
