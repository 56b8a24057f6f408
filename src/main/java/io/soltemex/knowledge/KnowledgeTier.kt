package io.soltemex.knowledge

/**
 * Knowledge 규모 구간 (KnowledgeSelector의 Three-Tier 전략).
 */
enum class KnowledgeTier {
    /** 100건 미만: 전체 content 로드 */
    SMALL,
    /** 100~1000건: 카탈로그 기반 LLM 선별 */
    MEDIUM,
    /** 1000건 이상: Governor가 knowledge_browse tool 사용 */
    LARGE
}
