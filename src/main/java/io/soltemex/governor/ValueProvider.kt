package io.soltemex.governor

/**
 * 값 반환 인터페이스
 */
fun interface ValueProvider {

    /**
     * 값 반환
     *
     * @return 반환된 값 또는 null
     */
    fun provide(): PendingIntervention?
}
