package io.soltemex.dacs

import io.soltemex.governor.Spec

/**
 * # OperatorReviewer
 *
 * 운영자 시선의 규칙 검사 (LLM 없음). 되돌릴 수 없는 작업(DB 삭제, 강제 push, 재귀 삭제 등)이
 * 명세나 컨텍스트에 있으면 사람 확인이 필요하므로 ABSTAIN, 없으면 APPROVE.
 */
class OperatorReviewer : Reviewer {

    override val role = PersonaRole.ADVERSARY

    private val irreversible = listOf(
        "Drops or truncates a table" to Regex("""(?i)\b(drop\s+(table|database|schema)|truncate\s+table?)\b"""),
        "Deletes rows without WHERE" to Regex("""(?i)\bdelete\s+from\s+\w+\s*(;|$)""", RegexOption.MULTILINE),
        "Recursive forced delete" to Regex("""\brm\s+-\w*r\w*f|\brm\s+-\w*f\w*r"""),
        "Rewrites shared history" to Regex("""(?i)\bgit\s+(push\s+(-f|--force)|reset\s+--hard)""")
    )

    override suspend fun review(spec: Spec, context: String?): PersonaOpinion {
        val text = listOfNotNull(spec.name, spec.description, context).joinToString("\n")
        val concerns = irreversible.filter { (_, pattern) -> pattern.containsMatchIn(text) }.map { it.first }
        return PersonaOpinion(
            persona = role,
            vote = if (concerns.isEmpty()) Vote.APPROVE else Vote.ABSTAIN,
            summary = if (concerns.isEmpty()) "No irreversible operation found" else "Irreversible operation needs operator confirmation",
            concerns = concerns
        )
    }
}
