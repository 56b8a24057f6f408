package io.soltemex.knowledge.chunk

/**
 * DefaultChunker — 글자 수 기준 슬라이딩 윈도 청커
 *
 * 각 조각은 최대 chunkSize 글자이고, 다음 조각은 앞 조각의 끝 chunkOverlap 글자를 다시 포함한다.
 * 자르는 자리는 윈도 뒤쪽 절반 안의 문단 경계, 줄바꿈, 문장 끝, 공백 순으로 찾고, 없으면
 * chunkSize에서 자른다.
 */
class DefaultChunker(
    private val chunkSize: Int = 1000,
    private val chunkOverlap: Int = 100
) : Chunker {

    init {
        require(chunkSize > 0) { "chunkSize must be positive" }
        require(chunkOverlap in 0 until chunkSize) { "chunkOverlap must be in 0 until chunkSize" }
    }

    override fun chunk(content: String, sourceId: String): List<Chunk> {
        val text = content.replace("\r\n", "\n").trim()
        if (text.isEmpty()) return emptyList()

        val chunks = mutableListOf<Chunk>()
        var start = 0
        while (start < text.length) {
            val end = if (text.length - start <= chunkSize) text.length else breakPoint(text, start, start + chunkSize)
            val piece = text.substring(start, end).trim()
            if (piece.isNotEmpty()) {
                val index = chunks.size
                chunks.add(Chunk(
                    id = "$sourceId#$index",
                    sourceId = sourceId,
                    index = index,
                    text = piece,
                    metadata = mapOf("chunkIndex" to index.toString(), "startOffset" to start.toString())
                ))
            }
            if (end >= text.length) break
            // Steps back by the overlap but always moves forward.
            start = maxOf(end - chunkOverlap, start + 1)
        }
        return chunks
    }

    /** Best cut in [start + chunkSize/2, limit); the cut position is just after the separator. */
    private fun breakPoint(text: String, start: Int, limit: Int): Int {
        val floor = start + chunkSize / 2
        for (sep in SEPARATORS) {
            val at = text.lastIndexOf(sep, limit - sep.length)
            if (at >= floor) return at + sep.length
        }
        return limit
    }

    companion object {
        private val SEPARATORS = listOf("\n\n", "\n", ". ", "? ", "! ", "。", " ")
    }
}
