/*
 * Turns text, files, directories and PDFs into embedded chunks in a vector store and answers
 * semantic queries against that same store. Ingestion goes chunker, then batched embedding calls,
 * then one addEntries call per document, and per-document failures come back as results rather
 * than exceptions. Searches go through a retriever built over the same provider and store, so it
 * sees whatever ingestion has added. Date-bounded searches filter the retrieved hits afterwards by
 * their createdAtEpoch metadata.
 */
package io.soltemex.knowledge

import io.soltemex.knowledge.chunk.Chunker
import io.soltemex.knowledge.chunk.DefaultChunker
import io.soltemex.knowledge.embedding.EmbeddingProvider
import io.soltemex.knowledge.retrieval.EmbeddingRetriever
import io.soltemex.knowledge.retrieval.Retriever
import io.soltemex.knowledge.retrieval.SearchResult
import io.soltemex.knowledge.vector.InMemoryVectorStore
import io.soltemex.knowledge.vector.VectorRecord
import io.soltemex.knowledge.vector.VectorStore
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * KnowledgeService — Ingest + Search
 */
class KnowledgeService(
    val embeddingClient: EmbeddingProvider,
    val vectorStore: VectorStore = InMemoryVectorStore(),
    val chunker: Chunker = DefaultChunker(),
    private val chunkSize: Int = 100
) {
    /**
     * Shares embeddingClient and vectorStore with ingestion, so queries are embedded with the same
     * provider that embedded the stored chunks.
     */
    private val searcher: Retriever = EmbeddingRetriever(embeddingClient, vectorStore)

    suspend fun ingest(doc: IngestDocument): IngestResult {
        return try {
            val chunks = chunker.chunk(doc.content, doc.id)
            // An empty chunk list counts as success with zero chunks, and no embedding call is
            // made.
            if (chunks.isEmpty()) return IngestResult(doc.id, doc.title, 0, true)

            val contents = chunks.map { it.text }
            // Embeds in batches of chunkSize, which must be positive, and joins the results in
            // order. For example, 250 chunks with the default 100 make three calls of 100, 100 and
            // 50. Index i below assumes one embedding per input, and any mismatch fails the
            // document.
            val allEmbeddings = contents.chunked(chunkSize).flatMap { embeddingClient.embedBatch(it).embeddings }
            val entries = chunks.mapIndexed { i, chunk ->
                VectorRecord(
                    id = chunk.id, embedding = allEmbeddings[i].vector, text = chunk.text,
                    source = doc.id, chunkIndex = chunk.index,
                    metadata = chunk.metadata + doc.metadata + mapOf("title" to (doc.title ?: ""), "documentId" to doc.id)
                )
            }
            // The store is written only after every batch has been embedded, so a failed document
            // leaves no partial entries.
            vectorStore.addEntries(entries)
            IngestResult(doc.id, doc.title, chunks.size, true)
        } catch (e: CancellationException) {
            // Must come before the generic catch so that coroutine cancellation propagates instead
            // of becoming a failed result.
            throw e
        } catch (e: Exception) {
            IngestResult(doc.id, doc.title, 0, false, e.message)
        }
    }

    suspend fun ingestBatch(docs: List<IngestDocument>): BatchIngestResult {
        // Runs sequentially, and one document's failure does not stop the rest.
        val results = docs.map { ingest(it) }
        return BatchIngestResult(results, docs.size, results.count { it.success }, results.count { !it.success }, results.sumOf { it.chunkCount })
    }

    suspend fun ingestText(content: String, title: String? = null, metadata: Map<String, String> = emptyMap()) =
        ingest(IngestDocument(content = content, title = title, metadata = metadata))

    suspend fun ingestFile(file: File, metadata: Map<String, String> = emptyMap()): IngestResult {
        // A missing file yields a failure with an empty document id.
        if (!file.exists()) return IngestResult("", file.name, 0, false, "File not found: ${file.absolutePath}")
        val content = try {
        // The extension check ignores case, so "Report.PDF" goes to PDFBox. Every other extension
        // is read as plain text.
        when (file.extension.lowercase()) {
            "pdf" -> extractPdfText(file)
            else -> file.readText()
        }
        } catch (e: Exception) {
            // Read and parse errors are returned as a failure rather than thrown.
            return IngestResult("", file.name, 0, false, e.message)
        }
        // Caller metadata comes first, so its filePath or fileSize keys are overwritten.
        return ingest(IngestDocument(content = content, title = file.name,
            metadata = metadata + mapOf("filePath" to file.absolutePath, "fileSize" to file.length().toString())))
    }

    suspend fun ingestDirectory(dir: File, extensions: Set<String> = setOf("txt", "md", "json", "pdf"), recursive: Boolean = true): BatchIngestResult {
        // A non-directory reports one failure but a total of zero and no results.
        if (!dir.isDirectory) return BatchIngestResult(emptyList(), 0, 0, 1, 0)
        val files = if (recursive) dir.walkTopDown().filter { it.isFile && it.extension.lowercase() in extensions }.toList()
        else dir.listFiles()?.filter { it.isFile && it.extension.lowercase() in extensions } ?: emptyList()
        // Every file is tagged with the root directory passed in, not its own parent folder.
        val results = files.map { ingestFile(it, mapOf("directory" to dir.absolutePath)) }
        return BatchIngestResult(results, files.size, results.count { it.success }, results.count { !it.success }, results.sumOf { it.chunkCount })
    }

    suspend fun search(query: String, limit: Int = 5, minScore: Float = 0.3f, filter: Map<String, String>? = null) =
        searcher.retrieve(query, limit, minScore, filter)

    suspend fun searchAll(queries: List<String>, limit: Int = 5, minScore: Float = 0.3f, filter: Map<String, String>? = null) =
        searcher.retrieve(queries, limit, minScore, filter)

    /**
     * Search restricted to a createdAt range.
     *
     * @param query search query
     * @param from range start timestamp, or null for no lower bound
     * @param to range end timestamp, or null for no upper bound
     * @param limit maximum number of results
     * @param minScore minimum score threshold
     */
    suspend fun searchFiltered(
        query: String,
        from: Long? = null,
        to: Long? = null,
        limit: Int = 5,
        minScore: Float = 0.3f
    ): SearchResult {
        // With neither bound set, this is a plain unfiltered search.
        if (from == null && to == null) {
            return search(query, limit, minScore)
        }

        // Builds the range filter and calls it immediately with the bounds.
        return dateRangeSearch(limit) { filter -> searcher.retrieve(query, limit, minScore, filter) }(from, to)
    }

    /**
     * Multi-query search restricted to a createdAt range.
     */
    suspend fun searchFilteredAll(
        queries: List<String>,
        from: Long? = null,
        to: Long? = null,
        limit: Int = 5,
        minScore: Float = 0.3f
    ): SearchResult {
        if (from == null && to == null) {
            return searchAll(queries, limit, minScore)
        }

        // The range is applied after retrieval, so if the retriever returns 5 hits and 2 fall
        // outside the range, only 3 are returned.
        return dateRangeSearch(limit) { filter -> searcher.retrieve(queries, limit, minScore, filter) }(from, to)
    }

    // Wraps a filtered search so that its hits are limited to the given createdAt range
    private fun dateRangeSearch(
        limit: Int,
        search: suspend (Map<String, String>) -> SearchResult
    ): suspend (Long?, Long?) -> SearchResult = { from, to ->
        val result = search(emptyMap())
        val filtered = result.hits.filter { hit ->
            val ts = hit.chunk.metadata["createdAtEpoch"]?.toLongOrNull() ?: return@filter true // hits without a timestamp are kept
            (from == null || ts >= from) && (to == null || ts <= to)
        }.take(limit)
        result.copy(hits = filtered)
    }

    /**
     * Removes entries whose source matches, which ingest sets to the document id.
     */
    suspend fun deleteDocument(documentId: String) = vectorStore.removeBySource(documentId)
    suspend fun count() = vectorStore.count()
    suspend fun clear() = vectorStore.clear()

    /**
     * Extracts the text of a PDF file without storing any vectors.
     *
     * @param file file to extract from
     * @return extracted text
     */
    fun extractText(file: File): String = extractPdfText(file)

    /**
     * The use block closes the loaded document even when text stripping throws.
     */
    private fun extractPdfText(file: File): String =
        org.apache.pdfbox.Loader.loadPDF(file).use { doc -> org.apache.pdfbox.text.PDFTextStripper().getText(doc) }
}
