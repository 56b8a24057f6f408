/*
 * Stores embedding vectors with their chunk text and metadata in one MySQL/MariaDB table, where
 * storeId partitions the rows so several stores can share it. Writes are batched upserts keyed by
 * (store_id, id). Search reads every row of the store, decodes its vector and scores it in memory
 * with cosine similarity. Each suspend method moves its blocking JDBC work onto Dispatchers.IO
 * through io, and withConnection takes and releases a provider connection around each unit of
 * work.
 */
package io.soltemex.knowledge.vector

import io.soltemex.execution.impl.DbConnectionProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.sql.Connection
import java.sql.ResultSet

/**
 * JDBC 벡터 저장소
 *
 * 벡터를 knowledge_vectors 테이블에 저장한다 (float32 little-endian BLOB). 검색은 스토어의 행을
 * 읽어 코사인 유사도를 계산한다. storeId로 한 테이블 안의 여러 저장소를 나눈다.
 */
class JdbcVectorStore(
    private val db: DbConnectionProvider,
    override val storeId: String = "knowledge"
) : VectorStore {

    /**
     * Runs on the constructing thread, not on Dispatchers.IO; the composite primary key lets the
     * same id exist once per storeId.
     */
    init {
        withConnection { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS knowledge_vectors (
                        store_id      VARCHAR(100) NOT NULL,
                        id            VARCHAR(191) NOT NULL,
                        source_id     VARCHAR(191) NOT NULL,
                        chunk_index   INT NOT NULL,
                        content       MEDIUMTEXT NOT NULL,
                        embedding     MEDIUMBLOB NOT NULL,
                        metadata_json TEXT NOT NULL,
                        created_at    BIGINT NOT NULL,
                        PRIMARY KEY (store_id, id),
                        INDEX idx_kv_source (store_id, source_id)
                    )
                """)
            }
        }
    }

    /**
     * Delegates to the batch path and returns the single id it produced.
     */
    override suspend fun addEntry(record: VectorRecord): String = addEntries(listOf(record)).first()

    override suspend fun addEntries(records: List<VectorRecord>): List<String> = io {
        withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO knowledge_vectors (store_id, id, source_id, chunk_index, content, embedding, metadata_json, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE source_id = VALUES(source_id), chunk_index = VALUES(chunk_index),
                    content = VALUES(content), embedding = VALUES(embedding), metadata_json = VALUES(metadata_json)
            """).use { ps ->
                val now = System.currentTimeMillis()
                // All rows in one call share the same timestamp; created_at is left out of the
                // update list, so a re-added id keeps its first timestamp.
                for (r in records) {
                    ps.setString(1, storeId)
                    ps.setString(2, r.id)
                    ps.setString(3, r.source)
                    ps.setInt(4, r.chunkIndex)
                    ps.setString(5, r.text)
                    // Each float is stored as 4 little-endian bytes; for example, a 3-element
                    // vector becomes 12 bytes.
                    ps.setBytes(6, toBytes(r.embedding))
                    ps.setString(7, Json.encodeToString(r.metadata))
                    ps.setLong(8, now)
                    ps.addBatch()
                }
                // An empty list skips executeBatch, and the call returns an empty id list.
                if (records.isNotEmpty()) ps.executeBatch()
            }
        }
        // Returns the input ids in their given order, not values read back from the database.
        records.map { it.id }
    }

    /**
     * Cost grows with the store's row count, because every row is read and decoded.
     */
    override suspend fun search(embedding: FloatArray, topK: Int, minScore: Float, filter: Map<String, String>?): List<VectorHit> = io {
        withConnection { conn ->
            conn.prepareStatement("SELECT * FROM knowledge_vectors WHERE store_id = ?").use { ps ->
                ps.setString(1, storeId)
                val rs = ps.executeQuery()
                val hits = mutableListOf<VectorHit>()
                while (rs.next()) {
                    val record = rs.toRecord()
                    // Every filter pair must equal the record's metadata value; a null filter
                    // keeps every row, and so does an empty map.
                    if (filter != null && !filter.all { (k, v) -> record.metadata[k] == v }) continue
                    val score = SimilarityUtils.cosineSimilarity(embedding, record.embedding)
                    // minScore is inclusive.
                    if (score >= minScore) hits.add(VectorHit(record, score))
                }
                // Sorts by VectorHit's own ordering, then keeps the first topK; closing the
                // statement also closes its ResultSet.
                hits.sorted().take(topK)
            }
        }
    }

    override suspend fun getEntry(id: String): VectorRecord? = io {
        withConnection { conn ->
            conn.prepareStatement("SELECT * FROM knowledge_vectors WHERE store_id = ? AND id = ?").use { ps ->
                ps.setString(1, storeId)
                ps.setString(2, id)
                val rs = ps.executeQuery()
                if (rs.next()) rs.toRecord() else null
            }
        }
    }

    override suspend fun removeEntry(id: String): Boolean =
        update("DELETE FROM knowledge_vectors WHERE store_id = ? AND id = ?", id) > 0

    override suspend fun removeBySource(source: String): Int =
        update("DELETE FROM knowledge_vectors WHERE store_id = ? AND source_id = ?", source)

    override suspend fun count(): Int = io {
        withConnection { conn ->
            conn.prepareStatement("SELECT COUNT(*) FROM knowledge_vectors WHERE store_id = ?").use { ps ->
                ps.setString(1, storeId)
                val rs = ps.executeQuery()
                // COUNT(*) yields one row, so the 0 branch covers only an empty result set.
                if (rs.next()) rs.getInt(1) else 0
            }
        }
    }

    override suspend fun clear() {
        // Deletes only this storeId's rows; other stores in the same table keep theirs.
        update("DELETE FROM knowledge_vectors WHERE store_id = ?")
    }

    override suspend fun isAvailable(): Boolean = try {
        // Any exception, including failure to get a connection, reports false; isValid waits up to
        // 2 seconds.
        io { withConnection { it.isValid(2) } }
    } catch (e: Exception) {
        false
    }

    /** Runs a statement whose first parameter is storeId, followed by [args] */
    private suspend fun update(sql: String, vararg args: String): Int = io {
        withConnection { conn ->
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, storeId)
                // Extra args bind from index 2 because index 1 is always storeId; for example,
                // removeBySource("doc") binds storeId first and then "doc".
                args.forEachIndexed { i, a -> ps.setString(i + 2, a) }
                ps.executeUpdate()
            }
        }
    }

    /**
     * Keeps blocking JDBC calls off the caller's dispatcher.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    private fun <T> withConnection(block: (Connection) -> T): T {
        val conn = db.getConnection(null)
        try {
            // The connection is released even when the block throws.
            return block(conn)
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * metadata_json is decoded back into the same Map<String, String> shape that addEntries
     * encoded.
     */
    private fun ResultSet.toRecord() = VectorRecord(
        id = getString("id"),
        embedding = toFloats(getBytes("embedding")),
        text = getString("content"),
        source = getString("source_id"),
        chunkIndex = getInt("chunk_index"),
        metadata = Json.decodeFromString<Map<String, String>>(getString("metadata_json"))
    )

    private fun toBytes(v: FloatArray): ByteArray {
        val buf = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        v.forEach { buf.putFloat(it) }
        return buf.array()
    }

    private fun toFloats(b: ByteArray): FloatArray {
        // asFloatBuffer sees length / 4 floats, so trailing bytes that do not form a whole float
        // are ignored.
        val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        return FloatArray(buf.remaining()).also { buf.get(it) }
    }
}
