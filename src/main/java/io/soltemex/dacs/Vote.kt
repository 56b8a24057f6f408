package io.soltemex.dacs

/**
 * Vote - 페르소나의 의견(표)
 */
enum class Vote {
    /**
     * ABSTAIN is a separate value, not a form of REJECT.
     */
    APPROVE,  // 찬성
    REJECT,   // 반대
    ABSTAIN   // 기권
}
