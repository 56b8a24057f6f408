package io.soltemex.governor

/**
 * Draft 종류 — 답변, 블루프린트(실행 스펙), 운영 작업
 */
enum class DraftType {
    ANSWER,
    BLUEPRINT,
    OPERATION
}
