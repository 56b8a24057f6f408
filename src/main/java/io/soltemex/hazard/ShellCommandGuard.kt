package io.soltemex.hazard

/**
 * OsHazardGuard — 파괴적/위험 명령 감지
 *
 * shell_run 및 git_command의 sub-command를 검사하여
 * 위험한 패턴을 CRITICAL/HAZARDOUS로 분류한다.
 *
 * 탐지 대상:
 * ```
 * CRITICAL:
 *   루트/홈 디렉토리 rm, mkfs, dd if=, fork bomb,
 *   chmod -R 777 /, chown -R ... /, > /dev/sda
 *
 * HAZARDOUS:
 *   rm -r/-f, rmdir, kill -9, killall, shutdown, reboot,
 *   chmod -R, chown -R, dd, fdisk,
 *   user management (useradd, userdel, groupadd, etc.),
 *   원격/간접 실행 (curl | sh, eval 등),
 *   git push --force, git reset --hard, git clean -fd
 *
 * CAUTION:
 *   내용이 확인되지 않은 스크립트 파일 실행
 * ```
 */
object ShellCommandGuard : HazardGuard {

    override val name = "OsHazardGuard"

    // ── CRITICAL 패턴 ──

    private val destructivePatterns = listOf(
        // 루트 디렉토리 직접 삭제 (rm -rf / 만) — /tmp/* 등은 하위 경로이므로 제외
        Regex("""\brm\s+(-[rf]*\s+)?/(?=[\s;&|)]|$)"""),
        Regex("""\brm\s+(-[rf]*\s+)?/\*"""),
        // 홈 디렉토리 삭제
        Regex("""\brm\s+-[rf]*\s+~/?(?!\w|[./])"""),                // rm -rf ~ (bare only)
        Regex("""\brm\s+-[rf]*\s+.*~[/.]"""),                       // rm -rf ... ~/ 또는 ~.
        Regex("""\brm\s+-[rf]*\s+.*\$\{?HOME\}?"""),                 // rm -rf ... $HOME
        Regex("""\bmkfs\b"""),                                       // 파일시스템 포맷
        Regex("""\bdd\s+if="""),                                     // dd 디스크 직접 쓰기
        Regex(""">\s*/dev/sd[a-z]"""),                                // 디바이스 직접 쓰기
        Regex(""":\(\)\s*\{"""),                                     // fork bomb
        Regex("""\bchmod\s+(-r|--recursive)\s+777\s+/(?=[\s;&|)]|$)"""), // 루트 전체 권한 변경
        Regex("""\bchown\s+(-r|--recursive)\s+.*\s+/\s*$"""),       // 루트 전체 소유권 변경
    )

    // ── HAZARDOUS 패턴 ──

    private val hazardousPatterns = listOf(
        // 재귀/강제 삭제
        Regex("""\brm\s+(-[rf]+|--recursive|--force)"""),
        Regex("""\brmdir\b"""),
        // 시스템 제어
        Regex("""\b(shutdown|reboot|poweroff|halt)\b"""),
        Regex("""\bkill\s+-9\b"""),
        Regex("""\bkillall\b"""),
        // 권한/소유권 변경
        Regex("""\bchmod\s+(-r|--recursive)"""),
        Regex("""\bchown\s+(-r|--recursive)"""),
        // 디스크/파일시스템
        Regex("""\bdd\s+"""),
        Regex("""\bfdisk\b"""),
        Regex("""\bformat\s+/dev/"""),
        // 사용자 관리
        Regex("""\b(useradd|userdel|usermod|adduser|deluser)\b"""),
        Regex("""\b(groupadd|groupdel|groupmod)\b"""),
        Regex("""\b(passwd|chpasswd)\b"""),
        Regex("""\bvisudo\b"""),
    )

    // ── 간접 실행 패턴 (파이프, eval 등을 통한 우회) ──

    private val indirectPatterns = listOf(
        Regex("""\beval\b"""),                                       // eval 간접 실행
        Regex("""\bbase64\b.*\|.*\b(sh|bash)\b"""),                 // base64 디코딩 후 실행
        Regex("""\bperl\s+-e\b"""),                                  // perl 인라인 실행
        Regex("""\bfind\b.*-delete\b"""),                            // find -delete
        Regex("""\bfind\b.*-exec\b.*\brm\b"""),                     // find -exec rm
        Regex("""\bxargs\b.*\brm\b"""),                              // xargs rm
    )

    // ── 원격 실행 패턴 ──

    private val remoteExecPatterns = listOf(
        Regex("""\|\s*(sh|bash)\b"""),                               // 파이프로 셸 실행
        Regex("""\bcurl\b.*\|.*\b(sh|bash)\b"""),                   // curl | sh
        Regex("""\bwget\b.*\|.*\b(sh|bash)\b"""),                   // wget | sh
    )

    override fun classify(
        tool: String,
        action: String,
        params: Map<String, String>
    ): HazardClassification {
        // shell_run과 git_command 양쪽 검사
        if (tool != "shell_run" && tool != "git_command") {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        val raw = when (tool) {
            "shell_run" -> params["command"]
            "git_command" -> params["subcommand"]
            else -> null
        } ?: return HazardClassification(HazardLevel.SAFE, name, "")

        val command = raw.lowercase()

        // git_command — reset --hard / push --force / clean -fd → HAZARDOUS
        if (tool == "git_command") {
            return checkGitCommand(command)
        }

        // 인라인 heredoc 명령의 본문은 데이터이므로 제거 후 위험 패턴 검사
        val commandForCheck = stripHeredocs(command)

        // 1. CRITICAL 최우선
        for (pattern in destructivePatterns) {
            if (pattern.containsMatchIn(commandForCheck)) {
                return HazardClassification(
                    HazardLevel.CRITICAL,
                    name,
                    "파괴적 명령: ${pattern.pattern}"
                )
            }
        }

        // 2. 원격 실행 패턴 (HAZARDOUS)
        for (pattern in remoteExecPatterns) {
            if (pattern.containsMatchIn(commandForCheck)) {
                return HazardClassification(
                    HazardLevel.HAZARDOUS,
                    name,
                    "원격 코드 실행: ${pattern.pattern}"
                )
            }
        }

        // 3. 간접 실행 패턴 (HAZARDOUS)
        for (pattern in indirectPatterns) {
            if (pattern.containsMatchIn(commandForCheck)) {
                return HazardClassification(
                    HazardLevel.HAZARDOUS,
                    name,
                    "간접 실행: ${pattern.pattern}"
                )
            }
        }

        // 4. HAZARDOUS 위험 명령
        for (pattern in hazardousPatterns) {
            if (pattern.containsMatchIn(commandForCheck)) {
                return HazardClassification(
                    HazardLevel.HAZARDOUS,
                    name,
                    "위험 명령: ${pattern.pattern}"
                )
            }
        }

        // 5. 스크립트 파일 실행 검사 (bash script.sh / sh script.sh 등)
        val scriptHazard = checkScriptFile(commandForCheck, params)
        if (scriptHazard.level != HazardLevel.SAFE) return scriptHazard

        // 6. SAFE
        return HazardClassification(HazardLevel.SAFE, name, "")
    }

    /**
     * 인라인 heredoc 본문 제거
     *
     * `python3 << 'EOF'` / `sh <<EOF` 패턴에서 heredoc 구분자를 추출하고,
     * 구분자 이후의 본문을 제거하여 위험 패턴 검사 대상에서 제외한다.
     * 본문은 stdin 데이터이지 실행 명령이 아니다. 단, heredoc을 받는 쪽이
     * 셸 인터프리터(sh, bash 등)이면 본문이 그대로 명령으로 실행되므로 제거하지 않는다.
     *
     * 예:
     * ```
     * python3 << 'EOF'
     * import os; os.system("rm -rf /")   ← 이 줄이 위험 패턴에 매칭되는 오검지 발생
     * EOF
     * ```
     * → 본문을 제거하여 python3 << 'EOF' 까지만 검사
     */
    private fun stripHeredocs(command: String): String {
        val delimMatch = Regex("""(?<!<)<<(?!<)-?\s*'?(\w+)'?""").find(command)
            ?: return command
        val firstNewline = command.indexOf('\n', delimMatch.range.last)
        if (firstNewline < 0) return command
        val lineStart = command.lastIndexOf('\n', delimMatch.range.first) + 1
        if (shellInterpreterPattern.containsMatchIn(command.substring(lineStart, firstNewline))) {
            return command
        }
        val delimiter = delimMatch.groupValues[1]
        val endPattern = Regex("""(?m)^${Regex.escape(delimiter)}\s*$""")
        val endMatch = endPattern.find(command, startIndex = firstNewline)
        return if (endMatch != null) {
            command.substring(0, firstNewline) + command.substring(endMatch.range.last + 1)
        } else {
            command.substring(0, firstNewline)
        }
    }

    private val shellInterpreterPattern = Regex("""\b(sh|bash|zsh|dash|ksh)\b""")

    // ── Git Command 전용 검사 ──

    /**
     * git_command subcommand 검사
     *
     * 파괴적 git 명령은 HAZARDOUS로 분류.
     */
    private fun checkGitCommand(subcommand: String): HazardClassification {
        if (Regex("""\bpush\b.*\s(--force\b|-f\b)""").containsMatchIn(subcommand)) {
            return HazardClassification(
                HazardLevel.HAZARDOUS,
                name,
                "위험 Git 명령: push --force"
            )
        }
        val dangerousSubs = listOf(
            "push --force",
            "reset --hard",
            "clean -fd"
        )
        for (sub in dangerousSubs) {
            if (subcommand.contains(sub)) {
                return HazardClassification(
                    HazardLevel.HAZARDOUS,
                    name,
                    "위험 Git 명령: $sub"
                )
            }
        }
        return HazardClassification(HazardLevel.SAFE, name, "")
    }

    // ── Script File Check ──

    /**
     * 스크립트 파일 실행 검사
     *
     * `bash script.sh`, `sh script.sh`, `python3 script.py` 등
     * 명령 자체는 안전하지만 실제 내용이 위험할 수 있는 패턴을 검사.
     *
     * `_file_content_$path` 파라미터로 파일 내용이 전달되면
     * 해당 내용의 위험 패턴을 탐지한다. 내용 미확인 시 CAUTION 반환.
     *
     * @param command 전체 shell 명령어
     * @param params 파일 내용 맵 (`_file_content_$path` 키)
     * @return 스크립트 파일 위험도 분류
     */
    fun checkScriptFile(command: String, params: Map<String, String>): HazardClassification {
        // bash/sh/python3 + 스크립트 파일 경로 패턴
        val scriptPattern = Regex(
            """^(bash|sh|python3?)\s+(\S+)"""
        )
        val match = scriptPattern.find(command.trim())
            ?: return HazardClassification(HazardLevel.SAFE, name, "")

        val scriptPath = match.groupValues[2]

        // 파일 내용이 제공되지 않으면 CAUTION (내용 미확인)
        val content = params["_file_content_$scriptPath"]
            ?: return HazardClassification(
                HazardLevel.CAUTION,
                name,
                "스크립트 파일 실행: $scriptPath (내용 미확인)"
            )

        val contentLower = content.lowercase()

        // CRITICAL 패턴 검사
        for (pattern in destructivePatterns) {
            if (pattern.containsMatchIn(contentLower)) {
                return HazardClassification(
                    HazardLevel.CRITICAL,
                    name,
                    "스크립트 내 파괴적 명령: $scriptPath (${pattern.pattern})"
                )
            }
        }

        // HAZARDOUS 패턴 검사 (원격 실행, 위험 명령)
        for (pattern in remoteExecPatterns) {
            if (pattern.containsMatchIn(contentLower)) {
                return HazardClassification(
                    HazardLevel.HAZARDOUS,
                    name,
                    "스크립트 내 원격 코드 실행: $scriptPath (${pattern.pattern})"
                )
            }
        }

        for (pattern in hazardousPatterns) {
            if (pattern.containsMatchIn(contentLower)) {
                return HazardClassification(
                    HazardLevel.HAZARDOUS,
                    name,
                    "스크립트 내 위험 명령: $scriptPath (${pattern.pattern})"
                )
            }
        }

        return HazardClassification(HazardLevel.SAFE, name, "")
    }
}
