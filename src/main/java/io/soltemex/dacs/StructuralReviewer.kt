/*
 * Validates a spec's structure locally: each blank id or name adds a concern, and the concerns
 * pick the vote.
 */
package io.soltemex.dacs

import io.soltemex.governor.Spec

/**
 * # StructuralReviewer
 *
 * 명세 구조 검증.
 */
class StructuralReviewer : Reviewer {

    override val role = PersonaRole.ARCHITECT

    override suspend fun review(spec: Spec, context: String?): PersonaOpinion {
        val concerns = mutableListOf<String>()

        if (spec.id.isBlank()) {
            concerns.add("Spec ID is empty")
        }

        if (spec.name.isBlank()) {
            concerns.add("Spec name is empty")
        }

        // Concerns containing "empty", as both checks produce, give ABSTAIN before REJECT is
        // considered; a blank id and name yield ABSTAIN with two concerns.
        val vote = when {
            concerns.any { it.contains("empty") } -> Vote.ABSTAIN
            concerns.isNotEmpty() -> Vote.REJECT
            else -> Vote.APPROVE
        }

        return PersonaOpinion(
            persona = role,
            vote = vote,
            summary = if (vote == Vote.APPROVE) "Spec structure is valid" else "Structural issues found",
            concerns = concerns
        )
    }
}
