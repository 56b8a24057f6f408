package io.soltemex.gate

/**
 * InMemoryGateLogStore — 메모리 기반 Gate 로그 저장소
 *
 * 프로세스 재시작 시 휘발됨
 */
class InMemoryGateLogStore : GateLogStore {

    /**
     * Entries keep append order with duplicates, so lookups return matches in that order, or
     * empty.
     */
    private val entries = mutableListOf<GateLogEntry>()

    override fun append(entry: GateLogEntry) {
        entries.add(entry)
    }

    override fun findByRequestId(requestId: String): List<GateLogEntry> {
        return entries.filter { it.requestId == requestId }.toList()
    }

    /** 모든 엔트리 반환 */
    fun getEntries(): List<GateLogEntry> = entries.toList()

    /** 로그 크기 */
    fun size(): Int = entries.size
}
