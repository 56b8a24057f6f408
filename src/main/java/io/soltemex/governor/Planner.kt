package io.soltemex.governor

/**
 * 계획 수립기 — 요청을 순서 있는 단계로 나눈다
 */
interface Planner {
    suspend fun plan(userMessage: String, intent: ResolvedIntent): List<String>
}
