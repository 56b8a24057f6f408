package io.soltemex.sandbox

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import java.util.concurrent.ConcurrentHashMap

/**
 * ============================================================
 * SwissKnifeContextRegistry - SwissKnifeContext 전달 채널
 * ============================================================
 *
 * SwissKnifeContext를 식별자로 등록·조회·해제하기 위한 경량 레지스트리.
 */
object SwissKnifeContextRegistry {

    /**
     * SwissKnifeContext 키로 사용되는 파라미터 이름.
     */
    const val SWISS_KNIFE_CONTEXT_KEY = "swissKnifeContext"

    private val contexts = ConcurrentHashMap<String, SwissKnifeContext>()

    /**
     * SwissKnifeContext를 등록한다.
     *
     * @param contextId Context 식별자
     * @param context 등록할 SwissKnifeContext
     */
    fun register(contextId: String, context: SwissKnifeContext) {
        // An existing entry with the same id is replaced, and cleanup is not called on the
        // replaced context.
        contexts[contextId] = context
    }

    /**
     * SwissKnifeContext를 조회한다.
     *
     * @param contextId Context 식별자
     * @return 등록된 SwissKnifeContext (없으면 null)
     */
    fun get(contextId: String): SwissKnifeContext? {
        return contexts[contextId]
    }

    /**
     * SwissKnifeContext를 해제한다 (cleanup 포함).
     *
     * @param contextId Context 식별자
     * @return 해제된 SwissKnifeContext (없으면 null)
     */
    fun unregister(contextId: String): SwissKnifeContext? {
        // Cleanup runs only for the caller whose remove returned the context, so two concurrent
        // unregister calls for one id clean it up once.
        val context = contexts.remove(contextId)
        context?.cleanup()
        // The returned context has already been cleaned up.
        return context
    }

    /**
     * 등록된 Context 수
     */
    fun size(): Int = contexts.size
}
