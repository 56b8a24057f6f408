package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * 작업 유형 분류
 */
@Serializable
enum class TaskType(val displayName: String) {
    /**
     * 일반 대화
     */
    CONVERSATION("일반 대화"),

    /**
     * 실행
     */
    EXECUTE("실행"),

    /**
     * 프로젝트 초기화
     */
    PROJECT_INIT("프로젝트 초기화"),

    /**
     * 워크플로우 초기화
     */
    WORKFLOW_INIT("워크플로우 초기화");

    companion object {
        /**
         * 문자열 → TaskType 변환
         * 하위 호환성: 레거시 값 매핑
         */
        fun fromString(value: String): TaskType {
            // Matching ignores case, so "execute" and "Execute" both map to EXECUTE. Any
            // unrecognized value also maps to EXECUTE instead of throwing, so a misspelled or
            // unknown type is handled as an execution.
            return when (value.uppercase()) {
                "CONVERSATION" -> CONVERSATION
                "EXECUTE" -> EXECUTE
                "PROJECT_INIT" -> PROJECT_INIT
                "WORKFLOW_INIT" -> WORKFLOW_INIT
                // 레거시 호환: INFORMATION → CONVERSATION
                "INFORMATION" -> CONVERSATION
                // 레거시 호환: FILE_*, COMMAND 등 → EXECUTE
                "FILE_READ", "FILE_WRITE", "FILE_DELETE",
                "COMMAND", "WEB_FETCH", "DB_QUERY",
                "MACRO_EXECUTE", "POOL_TRANSFORM",
                "API_WORKFLOW", "WORKFLOW_MANAGE" -> EXECUTE
                // 레거시 호환: PROJECT_CREATE → PROJECT_INIT
                "PROJECT_CREATE" -> PROJECT_INIT
                // 레거시 호환: WORKFLOW_CREATE → WORKFLOW_INIT
                "WORKFLOW_CREATE" -> WORKFLOW_INIT
                else -> EXECUTE  // 기본값: EXECUTE
            }
        }
    }
}
