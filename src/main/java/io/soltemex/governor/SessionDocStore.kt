package io.soltemex.governor

import io.soltemex.knowledge.chunk.DefaultChunker

/**
 * SessionDocStore — 세션 귀속 문서 저장소
 *
 * 세션에 업로드된 문서를 DefaultChunker로 청크화하여 보관한다.
 *
 * 검색 시 이중 안전 장치:
 * 1. 문서 레벨: 청크 수 ≤ 전체 컨텍스트 기준 → 검색 없이 전체 청크 반환
 * 2. 청크 레벨: 대량 문서에서 매칭 0건 → 각 문서의 앞/뒤 청크 샘플링
 */
class SessionDocStore(
    private val maxChunks: Int = 500,
    private val chunkSize: Int = 1000,
    private val chunkOverlap: Int = 100
) {
    private val chunker = DefaultChunker(chunkSize, chunkOverlap)

    /** 문서별 청크: filename → List<DocChunk> */
    private val sessions = mutableMapOf<String, List<DocChunk>>()

    /** 전체 컨텍스트 주입 기준 (청크 수) */
    private val fullContextLimit = 300

    /**
     * 문서 수집 (청킹하여 저장)
     *
     * @param content 문서 텍스트 전체
     * @param filename 문서 출처 파일명
     * @return 수집된 청크 수
     */
    fun addDocument(content: String, filename: String): Int {
        val rawChunks = chunker.chunk(content, filename)
        // The old entry for this filename is not counted, since it is replaced below.
        val totalChunks = sessions.filterKeys { it != filename }.values.sumOf { it.size }
        val remaining = maxChunks - totalChunks
        if (remaining <= 0) {
            println("[SESSION-DOC] 청크 상한 도달 ($maxChunks) — '$filename' 수집 거부")
            return 0
        }

        val accepted = rawChunks.take(remaining)
        // totalChunks records the full chunk count, not the accepted count, so it can exceed the
        // chunks actually stored.
        val docChunks = accepted.map { chunk ->
            DocChunk(
                filename = filename,
                index = chunk.index,
                text = chunk.text,
                totalChunks = rawChunks.size
            )
        }

        sessions[filename] = docChunks
        val skipped = rawChunks.size - accepted.size
        if (skipped > 0) {
            println("[SESSION-DOC] '$filename': ${accepted.size}/${rawChunks.size} 청크 수집 (${skipped}개 상한 초과로 제외)")
        } else {
            println("[SESSION-DOC] '$filename': ${accepted.size} 청크 수집 완료")
        }
        return accepted.size
    }

    /**
     * 관련 청크 검색 (패킹용) — 이중 안전 장치
     *
     * 1단계: 전체 청크가 기준 이하 → 검색 없이 전체 반환
     * 2단계: BM25 랭킹 → 점수가 모두 0 이하이면 앞/뒤 청크 샘플링
     *
     * @param query 검색 쿼리 (사용자 입력)
     * @param limit 최소 반환 청크 수 (기본 5, 대량 문서 시 자동 확대)
     * @return DocChunk 리스트
     */
    fun search(query: String, limit: Int = 5): List<DocChunk> {
        val all = sessions.values.flatten()
        if (all.isEmpty()) return emptyList()

        // 1단계: 기준 이하 → 검색 없이 전체 반환
        if (all.size <= fullContextLimit) return all

        // 2단계: 대량 → Bm25Ranker 검색
        val effectiveLimit = minOf(all.size / 3, 30).coerceAtLeast(limit)
        val results = Bm25Ranker.rankDocuments(query, all)
        val maxScore = results.maxOfOrNull { it.score } ?: 0.0

        // 매칭 0건 → 앞/뒤 청크 샘플링
        if (maxScore <= 0.0) {
            return sampleChunks(all, effectiveLimit)
        }

        // all.size exceeds 300 here, so all.size/3 is at least 100 and effectiveLimit is max(30,
        // limit). For example, limit 5 gives 30 and limit 50 gives 50.
        return results.take(effectiveLimit)
    }

    /**
     * 청크 샘플링 — 검색 매칭 실패 시 fallback
     *
     * 각 문서의 첫 5 + 마지막 3 청크를 포함
     */
    private fun sampleChunks(all: List<DocChunk>, limit: Int): List<DocChunk> {
        val sampled = mutableListOf<DocChunk>()
        for ((_, chunks) in sessions) {
            if (chunks.isEmpty()) continue
            // 문서 시작 부분 (최대 5개)
            sampled.addAll(chunks.take(minOf(5, chunks.size)))
            // 문서 끝 부분 (최대 3개)
            if (chunks.size > 5) {
                // The tail is taken only past the first 5 so no chunk appears twice. A 7-chunk
                // document adds only its last 2.
                sampled.addAll(chunks.takeLast(minOf(3, chunks.size - 5)))
            }
        }
        // Documents are visited in insertion order, so with limit 30 the later documents may be
        // cut out entirely.
        return sampled.take(limit)
    }

    /**
     * 문서별 청크 수와 글자 수 요약 텍스트 생성
     */
    fun summary(): String {
        val sb = StringBuilder()
        for ((filename, chunks) in sessions) {
            sb.appendLine("- $filename: ${chunks.size} 청크, ${chunks.sumOf { it.text.length }}자")
        }
        return sb.toString()
    }

    /** 문서가 있는지 여부 */
    fun hasDocuments(): Boolean = sessions.isNotEmpty()

    /** 전체 문서가 컨텍스트에 들어가는지 여부 */
    fun fitsInContext(): Boolean = sessions.values.flatten().size <= fullContextLimit

    /** 전체 청크 수 */
    fun chunkCount(): Int = sessions.values.sumOf { it.size }

    /** 저장된 문서 이름 목록 */
    fun sessionIds(): List<String> = sessions.keys.toList()
}
