/*
 * Covers the knowledge pipeline: KnowledgeService splits documents with DefaultChunker, gets
 * vectors from the embedding client pointed at a local server, keeps them in JdbcVectorStore and
 * searches them by score. The companion object starts that server once for the class on a free
 * port and shares one lazily created database; the tests stay apart because every JdbcVectorStore
 * gets its own name. The last two tests check the store and the chunker on their own, with
 * hand-made vectors and a small window.
 */
package io.soltemex.knowledge

import io.ktor.server.engine.ApplicationEngine
import io.soltemex.knowledge.chunk.DefaultChunker
import io.soltemex.knowledge.embedding.GeminiEmbedding
import io.soltemex.knowledge.vector.JdbcVectorStore
import io.soltemex.knowledge.vector.VectorRecord
import io.soltemex.platform.TestDatabase
import io.soltemex.stubs.startLlmStandIn
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KnowledgeServiceTest {

    companion object {
        /**
         * Binding port 0 lets the OS pick a free port; the socket is closed so the server can take
         * that number.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var server: ApplicationEngine
        /**
         * The database is created when a test first touches it and then shared by all tests in the
         * class.
         */
        private val db by lazy { TestDatabase.fresh("soltemex_test_knowledge") }

        @JvmStatic @BeforeAll
        fun start() { server = startLlmStandIn(port).start(wait = false) }

        @JvmStatic @AfterAll
        fun stop() { server.stop(100, 1000) }
    }

    /**
     * Long enough, with a paragraph break, to need at least two chunks of 120 characters.
     */
    private val kimchi = "Kimchi is made by fermentation of napa cabbage with salt, garlic and chili. " +
        "The cabbage is salted overnight.\n\nFermentation of kimchi takes days in a cool place; " +
        "the longer the fermentation, the more sour the kimchi."
    private val btree = "A database index is usually a btree. The btree keeps keys sorted so that a lookup " +
        "reads few pages; an index on a column speeds up queries that filter on it."

    @Test
    fun `documents are chunked, embedded, stored and found again by meaning`() = runBlocking<Unit> {
        // Chunks are at most 120 characters with 20 of overlap; the store name kb-job keeps these
        // rows apart from the other tests'.
        val service = KnowledgeService(GeminiEmbedding("k", "http://127.0.0.1:$port"), JdbcVectorStore(db, "kb-job"), DefaultChunker(120, 20))
        val batch = service.ingestBatch(listOf(
            IngestDocument("doc-kimchi", kimchi, "Kimchi", mapOf("lang" to "en")),
            IngestDocument("doc-btree", btree, "Indexes")
        ))
        assertEquals(2, batch.succeeded)
        assertTrue(batch.results[0].chunkCount >= 2)
        // count reports every stored chunk, which equals the chunk total summed over the batch.
        assertEquals(batch.totalChunks, service.count())

        val hits = service.search("kimchi cabbage fermentation", limit = 3, minScore = 0.2f).hits
        assertTrue(hits.isNotEmpty())
        // Every hit comes from the kimchi document, and the document title is copied into each
        // chunk's metadata.
        assertTrue(hits.all { it.documentId == "doc-kimchi" && it.chunk.metadata["title"] == "Kimchi" })
        // With minScore -1 no hit is cut by score, so the documentId filter alone decides, and
        // even a kimchi query returns btree chunks.
        assertEquals(setOf("doc-btree"),
            service.search("kimchi", limit = 10, minScore = -1f, filter = mapOf("documentId" to "doc-btree")).hits.map { it.documentId }.toSet())

        // searchAll runs several queries and merges the hits: each chunk id appears once and
        // scores never rise down the list.
        val merged = service.searchAll(listOf("btree index", "index column queries"), limit = 10, minScore = 0.1f).hits
        assertEquals(merged.map { it.id }.distinct(), merged.map { it.id })
        assertTrue(merged.zipWithNext().all { (a, b) -> a.score >= b.score })

        // deleteDocument returns how many chunks it removed, matching what ingest stored.
        assertEquals(batch.results[0].chunkCount, service.deleteDocument("doc-kimchi"))
        assertTrue(service.search("kimchi cabbage fermentation", minScore = 0.2f).hits.isEmpty())
    }

    @Test
    fun `a document whose embedding fails is reported and stores nothing`() = runBlocking<Unit> {
        val store = JdbcVectorStore(db, "kb-fail")
        // The extra path segment makes the server answer 404, so ingest reports failure with that
        // code in its error.
        val broken = KnowledgeService(GeminiEmbedding("k", "http://127.0.0.1:$port/nowhere"), store, DefaultChunker(120, 20))
        val result = broken.ingest(IngestDocument("d", kimchi))
        assertFalse(result.success)
        assertTrue(result.error!!.contains("404"))
        // Nothing is stored for a document whose embedding failed.
        assertEquals(0, store.count())
        // Whitespace-only text makes no chunks and still counts as success.
        assertTrue(broken.ingest(IngestDocument("empty", "   \n ")).let { it.success && it.chunkCount == 0 })
    }

    @Test
    fun `the vector store keeps stores apart, replaces by id and ranks by cosine`() = runBlocking<Unit> {
        val a = JdbcVectorStore(db, "vs-a")
        val b = JdbcVectorStore(db, "vs-b")
        // Against the query (1, 0, 0): x points the same way, y has cosine 0.6, z points the
        // opposite way, and short has only two dimensions.
        a.addEntries(listOf(
            VectorRecord("x", floatArrayOf(1f, 0f, 0f), "x", "s1", 0, mapOf("k" to "1")),
            VectorRecord("y", floatArrayOf(0.6f, 0.8f, 0f), "y", "s1", 1, mapOf("k" to "2")),
            VectorRecord("z", floatArrayOf(-1f, 0f, 0f), "z", "s2"),
            VectorRecord("short", floatArrayOf(1f, 0f), "short", "s2")
        ))
        b.addEntry(VectorRecord("x", floatArrayOf(1f, 0f, 0f), "other store", "s9"))

        val hits = a.search(floatArrayOf(1f, 0f, 0f), topK = 10, minScore = 0f)
        // z, at -1, falls under minScore 0; short, whose length differs from the query, is kept
        // but ranks after y.
        assertEquals(listOf("x", "y", "short"), hits.map { it.record.id })
        assertEquals(0.6f, hits[1].score, 1e-4f)
        // The metadata filter k=2 keeps only y.
        assertEquals(listOf("y"), a.search(floatArrayOf(1f, 0f, 0f), 10, 0f, mapOf("k" to "2")).map { it.record.id })

        // Adding an existing id replaces its row in store a only; store b's x is untouched.
        a.addEntry(VectorRecord("x", floatArrayOf(0f, 0f, 1f), "moved", "s1"))
        assertEquals("moved", a.getEntry("x")?.text)
        assertEquals("other store", b.getEntry("x")?.text)
        // removeBySource deletes z and short, both from s2, and returns 2.
        assertEquals(2, a.removeBySource("s2"))
        assertEquals(2, a.count())
        assertEquals(1, b.count())
    }

    @Test
    fun `the chunker cuts at the best boundary in the window's second half and overlaps`() {
        // The paragraph break after 24 characters lies in the second half of the 40-character
        // window, so the first chunk ends there, without the break.
        val text = "First paragraph is here.\n\nSecond one follows with more words in it to pass the window."
        val chunks = DefaultChunker(chunkSize = 40, chunkOverlap = 5).chunk(text, "src")
        assertEquals("First paragraph is here.", chunks[0].text)
        // Chunk ids are the source name, #, and an index starting at 0.
        assertEquals(listOf("src#0", "src#1"), chunks.take(2).map { it.id })
        assertTrue(chunks.all { it.text.length <= 40 })
        // The last chunk ends with the text's last word, so no tail is lost.
        assertEquals(text.replace("\n\n", " ").split(" ").last(), chunks.last().text.split(" ").last())
        // Input that is only whitespace and line breaks gives no chunks.
        assertTrue(DefaultChunker().chunk(" \r\n ", "s").isEmpty())
        // An overlap as large as the chunk size is rejected when the chunker is built.
        assertFailsWith<IllegalArgumentException> { DefaultChunker(chunkSize = 10, chunkOverlap = 10) }
    }
}
