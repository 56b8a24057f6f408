package io.soltemex.hlw.parser

import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.validation.ValidationIssue

/**
 * [HlwParser.parseAndValidate]의 결과.
 */
sealed class ParseResult {
    /** 파싱과 검증 모두 통과 */
    data class ParseSuccess(val workflow: HlwWorkflow) : ParseResult()

    /** JSON이 스키마에 맞지 않음 */
    data class ParseFailure(val message: String, val cause: Throwable? = null) : ParseResult()

    /** 파싱은 됐지만 WorkflowValidator가 문제를 찾음 */
    data class ValidationFailure(val issues: List<ValidationIssue>) : ParseResult()
}
