/*
 * Holds one piece of a named file's text, with its position, the file's total piece count and a
 * score.
 */
package io.soltemex.governor

data class DocChunk(
    val filename: String,
    val index: Int,
    val text: String,
    val totalChunks: Int,
    val score: Double = 0.0
)
