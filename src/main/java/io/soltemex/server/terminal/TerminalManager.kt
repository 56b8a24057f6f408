package io.soltemex.server.terminal

import com.pty4j.PtyProcessBuilder
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * TerminalManager — PTY 생명주기 관리
 *
 * - 세션별/태스크별 PTY 터미널 생성/조회/정리
 * - 유휴 타임아웃 30분 초과 터미널 정리
 * - 세션 소속 모든 터미널 일괄 정리
 */
class TerminalManager {

    private val terminals = ConcurrentHashMap<String, TerminalSession>()

    /**
     * 터미널 키 생성 — "sessionId:taskId"
     */
    private fun sessionKey(sessionId: String, taskId: String): String =
        "$sessionId:$taskId"

    /**
     * 터미널을 열거나 기존 터미널을 반환한다.
     *
     * - 기존 터미널이 생존 중이면 재사용 (lastActivity 갱신)
     * - 죽은 터미널이면 제거 후 새로 생성
     * - PtyProcess + LineBuffer 생성
     */
    @Throws(IOException::class)
    fun openTerminal(sessionId: String, taskId: String = "main", workDir: Path): TerminalSession {
        val key = sessionKey(sessionId, taskId)

        // 기존 터미널 확인
        val existing = terminals[key]
        if (existing != null && existing.isAlive()) {
            existing.touch()
            return existing
        }

        // 죽은 터미널 제거
        if (existing != null) {
            existing.destroy()
            terminals.remove(key)
        }

        // soltemex 셸 환경 자동 보장
        writeShellConfig(workDir)

        // 새 PTY 생성
        val shell = resolveShell()
        val pty = PtyProcessBuilder()
            .setCommand(arrayOf(shell, "--login"))
            .setDirectory(workDir.toString())
            .setEnvironment(buildEnvironment(workDir))
            .setInitialColumns(DEFAULT_COLUMNS)
            .setInitialRows(DEFAULT_ROWS)
            .setConsole(false)
            .start()

        val session = TerminalSession(
            sessionId = sessionId,
            process = pty,
            workDir = workDir,
            lineBuffer = LineBuffer()
        )

        terminals[key] = session
        println("[TERMINAL] Created PTY for $key (shell=$shell" + "" + "$workDir)")
        return session
    }

    /**
     * 터미널을 조회한다. 없으면 null.
     */
    fun findTerminal(sessionId: String, taskId: String = "main"): TerminalSession? {
        val key = sessionKey(sessionId, taskId)
        val terminal = terminals[key] ?: return null
        if (!terminal.isAlive()) {
            terminal.destroy()
            terminals.remove(key)
            return null
        }
        return terminal
    }

    /**
     * 특정 터미널을 닫고 정리한다.
     */
    fun closeTerminal(sessionId: String, taskId: String = "main") {
        val key = sessionKey(sessionId, taskId)
        val terminal = terminals.remove(key) ?: return
        terminal.destroy()
        println("[TERMINAL] Closed PTY for $key")
    }

    /**
     * 세션에 속한 모든 터미널을 일괄 종료한다.
     */
    fun closeSessionTerminals(sessionId: String) {
        val keysToRemove = terminals.keys.filter { it.startsWith("$sessionId:") }
        for (key in keysToRemove) {
            terminals.remove(key)?.destroy()
        }
        if (keysToRemove.isNotEmpty()) {
            println("[TERMINAL] Closed ${keysToRemove.size} terminals for session $sessionId")
        }
    }

    /**
     * 유휴 타임아웃(30분) 초과 또는 죽은 프로세스 터미널을 정리한다.
     */
    fun closeIdleTerminals() {
        val now = System.currentTimeMillis()
        val idle = terminals.entries.filter { (_, terminal) ->
            !terminal.isAlive() ||
            now - terminal.lastActivity > IDLE_TIMEOUT_MS
        }

        for ((key, terminal) in idle) {
            terminal.destroy()
            terminals.remove(key)
            println("[TERMINAL] Cleaned up idle terminal: $key")
        }
    }

    /**
     * 활성 터미널 수를 반환한다.
     */
    fun activeCount(): Int = terminals.values.count { it.isAlive() }

    /**
     * 모든 터미널을 종료한다.
     */
    fun closeAll() {
        for (terminal in terminals.values) {
            terminal.destroy()
        }
        terminals.clear()
    }

    /**
     * 사용 가능한 셸을 판별한다.
     */
    private fun resolveShell(): String {
        // 환경 변수 우선
        val envShell = System.getenv("SOLTEMEX_SHELL_EXECUTABLE")
        if (!envShell.isNullOrBlank() && File(envShell).exists()) return envShell

        // 후보 중 존재하는 첫 번째 셸
        val candidates = listOf(
            "/bin/bash",
            "/bin/sh",
            ""
        )
        return candidates.firstOrNull { File(it).exists() } ?: "/bin/sh"
    }

    /**
     * 작업 디렉토리에 .profile / .bashrc가 없으면 soltemex 셸 설정을 기록한다.
     */
    private fun writeShellConfig(workDir: Path) {
        // .profile — .bashrc를 로드하도록 보장
        val profileFile = workDir.resolve(".profile").toFile()
        if (!profileFile.exists()) {
            profileFile.writeText("[ -f ~/.bashrc ] && . ~/.bashrc\n")
        }

        val bashrc = workDir.resolve(".bashrc").toFile()

        // 기존 파일이 있으면 그대로 사용
        if (bashrc.exists()) return

        // Windows 경로를 POSIX 경로로 변환 (D:\ → /d/)
        val workRootForSed = workDir.toAbsolutePath().toString().let { p ->
            if (p.length >= 2 && p[1] == ':') {
                "/${p[0].lowercaseChar()}${p.substring(2).replace('\\', '/')}"
            } else p
        }

        val snippet = """
            # soltemex sandbox shell — 자동 생성, 수정하지 마세요
            export SANDBOX_ROOT="${workRootForSed}"

            # cd 제한: sandbox 밖 이동 차단
            cd() {
                builtin cd "${'$'}@" 2>/dev/null || { echo "cd: ${'$'}1: No such file or directory" >&2; return 1; }
                case "${'$'}(pwd -P)/" in
                    "${'$'}SANDBOX_ROOT"/*)
                        ;;
                    *)
                        builtin cd "${'$'}SANDBOX_ROOT"
                        echo -e "\033[1;33m⚠ Cannot leave sandbox. Returned to sandbox root.\033[0m" >&2
                        ;;
                esac
            }
            export -f cd

            # 프롬프트
            PS1='\[\033[1;36m\]soltemex\[\033[0m\]:\[\033[1;34m\]\w\[\033[0m\]${'$'} '

            # wed (soltemex editor) — 프론트엔드 텍스트 에디터 연동
            wed() {
                if [ -z "${'$'}1" ]; then
                    # 인자 없음: sandbox root 열기
                    printf '\033]7723;EDIT_DIR;.\007'
                    return 0
                fi
                local filepath
                filepath=${'$'}(realpath -m "${'$'}1" 2>/dev/null || echo "${'$'}1")
                local relpath="${'$'}{filepath#${'$'}HOME/}"
                if [ -d "${'$'}filepath" ]; then
                    # 디렉토리: 폴더 열기
                    printf '\033]7723;EDIT_DIR;%s\007' "${'$'}relpath"
                else
                    # 파일: 에디터에서 열기
                    printf '\033]7723;EDIT;%s\007' "${'$'}relpath"
                fi
            }
        """.trimIndent()

        bashrc.writeText(snippet + "\n")
    }

    /**
     * PTY 환경변수 — 현재 환경을 복사하고 HOME을 작업 디렉토리로 지정한다.
     */
    private fun buildEnvironment(workDir: Path): Map<String, String> = buildMap {
        putAll(System.getenv())
        put("HOME", workDir.toString())
        put("", workDir.toString())
        put("TERM", "")
    }

    companion object {
        /** 유휴 타임아웃: 30분 */
        const val IDLE_TIMEOUT_MS = 30 * 60_000L

        /** 기본 터미널 크기 */
        const val DEFAULT_COLUMNS = 120
        const val DEFAULT_ROWS = 30
    }
}
