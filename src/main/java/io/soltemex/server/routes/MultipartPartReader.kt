/*
 * Sorts the parts of a multipart upload into holders that the caller owns. Each processPart call
 * handles one part. A form field named targetDir sets the target directory, and a file part sets
 * the file name and its content, which is read under a byte cap. Because the holders are shared
 * Ref objects, a later part overwrites an earlier one, and the caller reads the final values after
 * all parts are processed.
 */
package io.soltemex.server.routes

import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider

import java.io.ByteArrayOutputStream
import java.io.InputStream

import kotlin.io.readBytes
import kotlin.jvm.internal.Ref

// ─────────────────────────────────────────────────────────────
// MultipartPartReader — part 분류 헬퍼
// ─────────────────────────────────────────────────────────────

/**
 * multipart parts 를 분류하는 헬퍼. targetDir + file 을 식별.
 */
internal class MultipartPartReader(
    private val targetDir: Ref.ObjectRef<String?>,
    private val fileName: Ref.ObjectRef<String?>,
    private val maxSize: Long,
    private val content: Ref.ObjectRef<ByteArray?>,
) {
    suspend fun processPart(part: PartData) {
        when (part) {
            is PartData.FormItem -> {
                // Other form fields are ignored; if targetDir appears more than once, the last
                // value wins.
                if (part.name == "targetDir") targetDir.element = part.value
            }
            is PartData.FileItem -> {
                // A missing or blank client file name falls back to "upload.bin".
                fileName.element = part.originalFileName?.takeIf { it.isNotBlank() } ?: "upload.bin"
                val bytes = part.streamProvider().use { readLimited(it, maxSize) }
                // The name is set even when the content is rejected, so a null content holder, not
                // the name, shows that the upload did not fit.
                if (bytes == null) {
                    content.element = null // oversized
                } else {
                    content.element = bytes
                }
            }
            else -> {}
        }
        part.dispose()
    }

    /**
     * Returns null as soon as the running total exceeds the limit, so exactly limit bytes are
     * accepted. With a limit of 10 and reads of 8 and then 3, the total reaches 11 and the method
     * returns null without draining the rest.
     */
    private fun readLimited(input: InputStream, limit: Long): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            total += n
            // The check runs before the chunk is buffered, so the output never holds more than the
            // limit.
            if (total > limit) return null
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }
}
