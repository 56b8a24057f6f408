package io.soltemex.execution

/**
 * 멀티모달 액션 종류 (MultimodalProvider.supports).
 */
enum class MultimodalAction {
    ANALYZE_IMAGE,
    EXTRACT_TEXT,
    PARSE_DOCUMENT,
    TRANSCRIBE_AUDIO,
    VISION_QA
}
