package io.soltemex.governor

/**
 * 에이전트 실행 한 건의 기록 — 어느 세션의 어떤 작업(Step)인지와 요청 맥락
 *
 * 셸 명령·메신저 동작을 실행할 때 함께 넘겨, 결과를 [outputs]에 순서대로 남긴다.
 */
class ExecutionRecord(
    private val sessionId: String,
    private val task: Step,
    private val context: RequestContext = RequestContext()
) {
    /** 요청이 들어온 경로 */
    data class RequestContext(val fromAudio: Boolean? = null) {
        /** 음성 입력에서 온 요청이면 true, 알 수 없으면 null */
        fun isFromAudio(): Boolean? = fromAudio
    }

    /** 실행 결과 (실행 순서) */
    val outputs: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun sessionId(): String = sessionId
    fun task(): Step = task
    fun context(): RequestContext = context
}
