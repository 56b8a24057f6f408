package io.soltemex.dacs

/** Reviewer별 의견 */
data class PersonaOpinion(
    val persona: PersonaRole,
    val vote: Vote,
    val summary: String,
    val concerns: List<String> = emptyList()
)
