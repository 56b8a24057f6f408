package io.soltemex.governor

/**
 * 규칙 기반 의도 해석기
 */
interface IntentResolver {
    /** 대화 이력에서 앞선 요청(사용자 메시지)을 뽑는다 */
    fun extractFromHistory(history: List<ConversationMessage>): List<String>

    /** 메시지와 앞선 요청으로 의도를 해석한다 */
    fun resolve(userMessage: String, context: DraftContext, previousSteps: List<String>): ResolvedIntent
}
