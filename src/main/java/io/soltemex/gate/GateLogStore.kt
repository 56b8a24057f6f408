package io.soltemex.gate

/**
 * GateLogStore — Gate 로그 저장소 인터페이스
 */
interface GateLogStore {
    /** 로그 추가 */
    fun append(entry: GateLogEntry)

    /** requestId로 조회 */
    fun findByRequestId(requestId: String): List<GateLogEntry>
}
