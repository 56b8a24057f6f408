package io.soltemex.dacs

import io.soltemex.governor.Spec

/**
 * # Reviewer — 관점별 리뷰어 인터페이스
 */
interface Reviewer {
    val role: PersonaRole
    /**
     * The context is nullable, so every implementation must accept a null context.
     */
    suspend fun review(spec: Spec, context: String?): PersonaOpinion
}
