package io.soltemex.hlw.validation

/**
 * [DryRunValidator.validate]의 결과.
 * layers: 실행 레이어 (노드 인덱스), 문제가 있으면 null. warnings는 통과 여부에 영향 없음.
 */
data class ValidationResult(
    val valid: Boolean,
    val layers: List<List<Int>>?,
    val issues: List<ValidationIssue>,
    val warnings: List<ValidationIssue> = emptyList()
)
