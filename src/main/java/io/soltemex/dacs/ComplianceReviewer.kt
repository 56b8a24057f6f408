/*
 * Scans the spec name, the description and the context with fixed regular expressions and rejects
 * the request when any of them match.
 */
package io.soltemex.dacs

import io.soltemex.governor.Spec

/**
 * # ComplianceReviewer
 *
 * 명세와 컨텍스트에 비밀값이나 개인정보가 그대로 들어 있는지 규칙으로 검사한다 (LLM 없음).
 * 발견되면 REJECT, 없으면 APPROVE.
 */
class ComplianceReviewer : Reviewer {

    /**
     * Reports under the REVIEWER persona.
     */
    override val role = PersonaRole.REVIEWER

    /**
     * Each entry pairs the concern text reported in the opinion with the pattern that triggers it.
     */
    private val rules = listOf(
        "Credential value in plain text" to Regex("""(?i)\b(password|passwd|pwd|secret|api[_-]?key|access[_-]?token)\s*[:=]\s*["']?[^\s"']{4,}"""),
        "Private key block" to Regex("""-----BEGIN [A-Z ]*PRIVATE KEY-----"""),
        "Card number" to Regex("""\b\d{4}[- ]\d{4}[- ]\d{4}[- ]\d{4}\b"""),
        "Resident registration number" to Regex("""\b\d{6}-[1-4]\d{6}\b""")
    )

    override suspend fun review(spec: Spec, context: String?): PersonaOpinion {
        // A null context is dropped instead of being joined in as text.
        val text = listOfNotNull(spec.name, spec.description, context).joinToString("\n")
        // Each rule contributes its label at most once, however many matches it finds.
        val concerns = rules.filter { (_, pattern) -> pattern.containsMatchIn(text) }.map { it.first }
        return PersonaOpinion(
            persona = role,
            vote = if (concerns.isEmpty()) Vote.APPROVE else Vote.REJECT,
            summary = if (concerns.isEmpty()) "No sensitive data found" else "Sensitive data exposed in request",
            concerns = concerns
        )
    }
}
