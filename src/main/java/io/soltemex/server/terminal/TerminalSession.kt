/*
 * Wraps a PTY process for one terminal session, writing input to it, resizing its window and
 * force-killing it. Writes and resize do nothing once the process has exited, and their exceptions
 * are swallowed, so callers get no error signal.
 */
package io.soltemex.server.terminal

import com.pty4j.PtyProcess
import com.pty4j.WinSize
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

/**
 * PTY 터미널 세션.
 * pty4j의 PtyProcess를 래핑하여 I/O, 크기 조절, 생존 확인을 제공합니다.
 */
class TerminalSession(
    val sessionId: String,
    private val process: PtyProcess,
    val workDir: Path,
    val lineBuffer: LineBuffer,
) {
    /** 마지막 활동 시각 */
    var lastActivity: Long = System.currentTimeMillis()
        /**
         * Only touch() changes this value; successful writes call it, while resize does not.
         */
        private set

    val inputStream: InputStream get() = process.inputStream
    val outputStream: OutputStream get() = process.outputStream

    fun writeText(s: String) {
        if (!isAlive()) return
        try {
            // toByteArray encodes as UTF-8. The flush pushes the bytes to the PTY at once.
            outputStream.write(s.toByteArray())
            outputStream.flush()
            // Reached only after a successful write, so a failed write leaves lastActivity
            // unchanged.
            touch()
        } catch (_: Exception) {}
    }

    fun writeBytes(bytes: ByteArray) {
        if (!isAlive()) return
        try {
            outputStream.write(bytes)
            outputStream.flush()
            touch()
        } catch (_: Exception) {}
    }

    fun resize(cols: Int, rows: Int) {
        if (!isAlive()) return
        // WinSize takes columns first, then rows.
        try { process.setWinSize(WinSize(cols, rows)) } catch (_: Exception) {}
    }

    fun isAlive(): Boolean = process.isAlive

    fun touch() { lastActivity = System.currentTimeMillis() }

    fun destroy() {
        // The alive check makes repeated destroy calls harmless.
        try { if (process.isAlive) process.destroyForcibly() } catch (_: Exception) {}
    }
}
