package io.soltemex.dacs

/** Persona 역할 */
enum class PersonaRole {
    /**
     * StructuralReviewer reports as ARCHITECT, and ReviewerPersona reports as REVIEWER.
     */
    ARCHITECT,   // 아키텍트
    REVIEWER,    // 리뷰어
    ADVERSARY    // 어드버서리
}
