package io.soltemex.governor

/**
 * 빌드 에러 종합 분석 결과.
 *
 * @property categories 감지된 모든 에러 카테고리 (복수 가능)
 * @property primary 재시도 전략 결정에 쓰이는 주요 카테고리
 * @property errorLocations 에러에서 파싱한 파일/라인 위치 정보
 * @property rootCauseFiles errorLocations 기반 root cause 파일 맵
 * @property mentionedFiles 명시적 언급 + root cause 합산 맵
 * @property refinedOutput 정제된 출력
 * @property autoFixHints 컴파일러 에러 수정 힌트
 */
data class BuildErrorAnalysis(
    val categories: List<ErrorCategory>,
    val primary: ErrorCategory,
    val errorLocations: List<io.soltemex.governor.ErrorLocation>,
    val rootCauseFiles: Map<String, String>,
    val mentionedFiles: Map<String, String>,
    val refinedOutput: String,
    val autoFixHints: List<String> = emptyList()
)
