package io.soltemex.dacs

/**
 * Decision - DACS 판정
 */
enum class Decision {
    /**
     * Only YES allows execution; REVISION waits for a human rather than refusing.
     */
    YES,        // 승인 (실행 가능)
    NO,         // 거부
    REVISION    // 사람 승인 필요
}
