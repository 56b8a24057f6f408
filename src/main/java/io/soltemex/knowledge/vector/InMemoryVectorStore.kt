/*
 * Keeps vector records in memory, keyed by id, with a second index from source to the ids it owns
 * so that a whole source can be dropped at once. Every mutating method updates both maps together,
 * and search scans all entries by cosine similarity. The save and load methods write and read the
 * same binary layout, and load replaces the whole contents only after the file has been read
 * completely.
 */
package io.soltemex.knowledge.vector

import java.util.concurrent.ConcurrentHashMap

/**
 * 인메모리 벡터 저장소
 *
 * 파일 persist 지원
 */
class InMemoryVectorStore(
    override val storeId: String = "in-memory-vector-store"
) : VectorStore {

    /**
     * Primary store; a record's id is its key, so adding an existing id replaces that record.
     */
    private val entries = ConcurrentHashMap<String, VectorRecord>()
    /**
     * Reverse index from source to ids; it must stay consistent with entries for removeBySource
     * and countBySource to be correct.
     */
    private val idsBySource = ConcurrentHashMap<String, MutableSet<String>>()

    override suspend fun addEntry(record: VectorRecord): String {
        // put returns the replaced record; if its source differs, the id is unlinked from the old
        // source's set so it is not counted twice.
        entries.put(record.id, record)?.let { old ->
            if (old.source != record.source) idsBySource[old.source]?.remove(record.id)
        }
        idsBySource.computeIfAbsent(record.source) { mutableSetOf() }.add(record.id)
        return record.id
    }

    override suspend fun addEntries(records: List<VectorRecord>): List<String> {
        return records.map { addEntry(it) }
    }

    /**
     * A null filter passes every record; otherwise each key must match exactly, so filter
     * {"lang":"ko"} drops records lacking "lang" because null never equals "ko". The minScore cut
     * happens before sorting and before topK is applied, so fewer than topK hits may return. The
     * order comes from VectorHit's natural ordering.
     */
    override suspend fun search(embedding: FloatArray, topK: Int, minScore: Float, filter: Map<String, String>?): List<VectorHit> {
        return entries.values.asSequence()
            .filter { record ->
                filter?.all { (key, value) -> record.metadata[key] == value } ?: true
            }
            .map { record ->
                VectorHit(
                    record = record,
                    score = SimilarityUtils.cosineSimilarity(embedding, record.embedding)
                )
            }
            .filter { it.score >= minScore }
            .sorted()
            .take(topK)
            .toList()
    }

    override suspend fun getEntry(id: String): VectorRecord? = entries[id]

    override suspend fun removeEntry(id: String): Boolean {
        val record = entries.remove(id) ?: return false
        idsBySource[record.source]?.remove(id)
        return true
    }

    override suspend fun removeBySource(source: String): Int {
        // Removing the index set first means the returned count is that set's size, not the number
        // of entries actually found.
        val ids = idsBySource.remove(source) ?: return 0
        for (id in ids) {
            entries.remove(id)
        }
        return ids.size
    }

    override suspend fun count(): Int = entries.size

    override suspend fun clear() {
        entries.clear()
        idsBySource.clear()
    }

    override suspend fun isAvailable(): Boolean = true

    fun countBySource(sourceId: String): Int = idsBySource[sourceId]?.size ?: 0
    fun listEntries(): List<VectorRecord> = entries.values.toList()
    fun getSourceIds(): Set<String> = idsBySource.keys.toSet()

    // ─── File Persist ───

    /**
     * 벡터 캐시 파일 저장 (바이너리 포맷)
     *
     * 포맷: [entryCount:int] 후 entryCount만큼:
     *   id:UTF, source:UTF, chunkIndex:int, embeddingDim:int, embedding:float[dim],
     *   textLen:int, text:byte[textLen], metaCount:int, metadata:[(key:UTF, value:UTF)...]
     */
    fun save(file: java.io.File): Int {
        return try {
            file.parentFile?.mkdirs()
            // writeUTF stores a 2-byte length and so limits each id, source and metadata string to
            // 65535 encoded bytes; text is written with an int length instead, so long chunks fit.
            java.io.DataOutputStream(java.io.BufferedOutputStream(java.io.FileOutputStream(file))).use { out ->
                val list = entries.values.toList()
                out.writeInt(list.size)
                for (rec in list) {
                    out.writeUTF(rec.id)
                    out.writeUTF(rec.source)
                    out.writeInt(rec.chunkIndex)
                    out.writeInt(rec.embedding.size)
                    for (v in rec.embedding) out.writeFloat(v)
                    val textBytes = rec.text.toByteArray(Charsets.UTF_8)
                    out.writeInt(textBytes.size)
                    out.write(textBytes)
                    out.writeInt(rec.metadata.size)
                    for ((k, v) in rec.metadata) {
                        out.writeUTF(k)
                        out.writeUTF(v)
                    }
                }
                list.size
            }
        } catch (e: Exception) {
            // Returns -1 on any failure; callers can tell this apart from a successful save of
            // zero entries.
            println("[VECTOR-CACHE] Save failed: ${e.message}")
            -1
        }
    }

    /**
     * 벡터 캐시 파일 복원
     */
    fun load(file: java.io.File): Int {
        // A missing file returns -1 and leaves the current contents untouched.
        if (!file.exists()) return -1
        return try {
            java.io.DataInputStream(java.io.BufferedInputStream(java.io.FileInputStream(file))).use { inp ->
                val count = inp.readInt()
                // Records are collected first so that a truncated or corrupt file throws before
                // the maps are cleared, keeping the old data.
                val records = mutableListOf<VectorRecord>()
                for (i in 0 until count) {
                    val id = inp.readUTF()
                    val source = inp.readUTF()
                    val chunkIndex = inp.readInt()
                    val dim = inp.readInt()
                    val embedding = FloatArray(dim) { inp.readFloat() }
                    val textLen = inp.readInt()
                    val textBytes = ByteArray(textLen)
                    inp.readFully(textBytes)
                    val text = String(textBytes, Charsets.UTF_8)
                    val metaCount = inp.readInt()
                    val metadata = mutableMapOf<String, String>()
                    for (j in 0 until metaCount) {
                        metadata[inp.readUTF()] = inp.readUTF()
                    }
                    records.add(VectorRecord(id, embedding, text, source, chunkIndex, metadata))
                }
                // 로드된 데이터로 엔트리 교체
                entries.clear()
                idsBySource.clear()
                // A duplicate id in the file overwrites the earlier entry, so count can exceed the
                // number of entries kept.
                for (rec in records) {
                    entries[rec.id] = rec
                    idsBySource.computeIfAbsent(rec.source) { mutableSetOf() }.add(rec.id)
                }
                count
            }
        } catch (e: Exception) {
            println("[VECTOR-CACHE] Load failed: ${e.message}")
            -1
        }
    }
}
