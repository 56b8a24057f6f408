package io.soltemex.governor

/**
 * 해석된 사용자 의도
 *
 * @property intentType 의도 분류
 * @property action 필요한 행동
 * @property target 요청 대상 (메시지에서 뽑은 명사구, 없으면 메시지 앞부분)
 * @property path 메시지에 적힌 파일/폴더 경로
 * @property complexity 복잡도
 * @property needsPlan 여러 단계로 나눠 계획해야 하는지
 */
data class ResolvedIntent(
    val intentType: IntentType,
    val action: Action,
    val target: String,
    val path: String? = null,
    val complexity: Complexity = Complexity.SIMPLE,
    val needsPlan: Boolean = false
) {
    /** 요청 복잡도 */
    enum class Complexity { TRIVIAL, SIMPLE, MODERATE, COMPLEX }
}
