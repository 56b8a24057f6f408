package io.soltemex.execution.impl

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader

/**
 * 스트리밍 출력 유틸리티
 *
 * InputStream을 파일로 저장하고 요약만 반환.
 *
 * 정책:
 *   - 최대 파일 크기: MAX_FILE_SIZE (초과 시 잘림)
 */
object OutputStreamer {

    /** 파일 리디렉션 임계값: 100KB */
    const val FILE_THRESHOLD = 100_000

    /** 최대 출력 크기: 10GB (초과 시 잘림) */
    const val MAX_FILE_SIZE = 10L * 1024 * 1024 * 1024

    /** 요약 시 보여줄 앞/뒤 부분 줄 수 */
    private const val DEFAULT_SUMMARY_LINES = 50

    /** 버퍼 크기 */
    private const val BUFFER_SIZE = 8192

    data class StreamResult(
        val file: File,
        val totalBytes: Long,
        val summary: String,
        val truncatedByLimit: Boolean = false
    )

    /**
     * InputStream을 파일로 스트리밍
     *
     * @param input 소스 InputStream
     * @param outputFile 대상 파일
     * @param maxBytes 최대 바이트 (기본 10GB)
     * @param onChunk 선택적 실시간 콜백 (텍스트 데이터)
     * @return StreamResult (파일 참조 + 요약)
     */
    fun streamToFile(
        input: InputStream,
        outputFile: File,
        maxBytes: Long = MAX_FILE_SIZE,
        onChunk: ((String) -> Unit)? = null
    ): StreamResult {
        // 디렉토리 생성
        outputFile.parentFile?.mkdirs()

        var totalBytes = 0L
        var truncated = false
        var callbackEnabled = onChunk != null

        BufferedOutputStream(FileOutputStream(outputFile), BUFFER_SIZE).use { out ->
            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead: Int

            while (input.read(buffer).also { bytesRead = it } != -1) {
                // Writes at most what is left under maxBytes; e.g. maxBytes 10000 after 8192 bytes
                // with 8192 read writes 1808. The value never exceeds bytesRead, so toInt cannot
                // overflow.
                val remaining = (maxBytes - totalBytes).coerceAtMost(bytesRead.toLong()).toInt()
                // Only reached when the limit was already met before this read, e.g. maxBytes 0
                // with non-empty input gives truncated and 0 bytes.
                if (remaining <= 0) {
                    truncated = true
                    break
                }

                out.write(buffer, 0, remaining)
                totalBytes += remaining

                // 콜백(실시간 스트리밍)용: 처음 8KB에 null byte가 있으면 바이너리로 보고 콜백 중단
                if (callbackEnabled) {
                    // Only chunks ending within the first 8192 bytes are scanned; once disabled
                    // the callback stays off for the rest of the stream.
                    if (totalBytes <= BUFFER_SIZE) {
                        for (i in 0 until remaining) {
                            if (buffer[i] == 0.toByte()) {
                                callbackEnabled = false
                                break
                            }
                        }
                    }
                    try {
                        if (callbackEnabled) {
                            // Each chunk is decoded alone, so a multi-byte UTF-8 character split
                            // across reads reaches the callback garbled; the file bytes are
                            // unaffected.
                            onChunk?.invoke(String(buffer, 0, remaining, Charsets.UTF_8))
                        }
                    } catch (_: Exception) {
                        // 콜백 실패해도 파일 저장은 계속
                    }
                }

                // Hitting the limit exactly marks the result truncated without reading further to
                // see whether input remained.
                if (totalBytes >= maxBytes) {
                    truncated = true
                    break
                }
            }
        }

        /**
         * Runs after use has flushed and closed the output, so the summary sees every written
         * byte.
         */
        val summary = summarize(outputFile, totalBytes, truncated)

        return StreamResult(
            file = outputFile,
            totalBytes = totalBytes,
            summary = summary,
            truncatedByLimit = truncated
        )
    }

    /**
     * 파일 요약 생성
     *
     * - 바이너리 파일: "(바이너리 출력, 크기)"
     * - 텍스트 파일: head(50줄) + "..." + tail(50줄) + 줄 수
     */
    fun summarize(
        file: File,
        totalBytes: Long = file.length(),
        truncated: Boolean = false,
        headLines: Int = DEFAULT_SUMMARY_LINES,
        tailLines: Int = DEFAULT_SUMMARY_LINES
    ): String {
        // A zero totalBytes yields the empty marker even if the file has content.
        if (!file.exists() || totalBytes == 0L) return "(빈 출력)"

        // 바이너리 검사
        if (isBinary(file)) {
            val sizeStr = formatSize(totalBytes)
            return "(바이너리 출력, $sizeStr${if (truncated) ", 잘림" else ""})"
        }

        // 텍스트 파일: head + tail 요약
        val lines = mutableListOf<String>()
        var totalLines = 0

        BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8), BUFFER_SIZE).use { reader ->
            // head는 앞부분만, tail은 마지막 tailLines줄만 유지 (전체를 메모리에 올리지 않음)
            val tail = ArrayDeque<String>()
            while (true) {
                val line = reader.readLine() ?: break
                totalLines++
                if (lines.size < headLines) {
                    lines.add(line)
                } else if (tailLines > 0) {
                    if (tail.size >= tailLines) tail.removeFirst()
                    tail.addLast(line)
                }
            }

            if (totalLines <= headLines + tailLines) {
                // 전체가 적으면 그냥 전부 보여줌
                lines.addAll(tail)
            } else {
                // With 50 head, 50 tail and 120 lines this reports 20 omitted.
                lines.add("... (${totalLines - headLines - tailLines}줄 생략, 전체 ${totalLines}줄)")
                lines.addAll(tail)
            }
        }

        val result = lines.joinToString("\n")

        return if (truncated) {
            "$result\n(전체 ${formatSize(totalBytes)}, 최대 크기 제한으로 잘림)"
        } else {
            result
        }
    }

    /**
     * 바이너리 여부 판단 (처음 8KB 중 null byte 존재 여부)
     */
    private fun isBinary(file: File): Boolean {
        FileInputStream(file).use { input ->
            val buffer = ByteArray(minOf(BUFFER_SIZE.toLong(), file.length()).toInt())
            val read = input.read(buffer)
            if (read <= 0) return false
            return buffer.take(read).any { it == 0.toByte() }
        }
    }

    /** 외부 접근용: 바이트 → 사람이 읽기 쉬운 형식 */
    fun formatSizePublic(bytes: Long): String = formatSize(bytes)

    /** 바이트 → 사람이 읽기 쉬운 형식 */
    private fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "${bytes}B"
        // Integer division rounds down, e.g. 1536 bytes shows as 1KB.
        bytes < 1024 * 1024 -> "${bytes / 1024}KB"
        bytes < 1024L * 1024 * 1024 -> "${bytes / (1024 * 1024)}MB"
        else -> String.format("%.1f", bytes.toDouble() / (1024 * 1024 * 1024)) + "GB"
    }
}
