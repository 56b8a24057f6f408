package io.soltemex.hazard

// ============================================================================
// CredentialHazardGuard — 인증 정보 접근 위험
// ============================================================================

/**
 * 인증 정보 위험 Guard — SSH 키, 클라우드 자격증명 등 민감 경로 보호
 *
 * 읽기 → CAUTION, 쓰기 → CRITICAL
 */
object CredentialHazardGuard : HazardGuard {

    override val name = "CredentialHazardGuard"

    // 민감 경로 패턴
    private val SENSITIVE_PATHS = listOf(
        "/etc/passwd", "/etc/shadow", "/etc/sudoers",
        "/etc/gshadow", "/etc/ssl/private", "/etc/ssh/",
        "/.ssh/", "/id_rsa", "/id_ed25519", "/id_ecdsa",
        "/authorized_keys", "/root/.",
        ".aws/", ".gcloud/", ".kube/config",
        ".npmrc", ".pypirc",
        ".docker/config.json"
    )

    // .env, credentials, secrets 계열 파일 패턴
    private val SECRET_FILE_PATTERNS = listOf(
        Regex("""(^|[/\s])\.env$"""),
        Regex("""(^|[/\s])\.env\.(local|development|dev|staging|stage|production|prod|test|ci)$"""),
        Regex("""(^|[/\s])credentials\.json$"""),
        Regex("""(^|[/\s])credentials\.ya?ml$"""),
        Regex("""(^|[/\s])secrets?\.json$"""),
        Regex("""(^|[/\s])secrets?\.ya?ml$"""),
        Regex("""(^|[/\s])secrets?\.toml$""")
    )

    // 쓰기 명령어 (shell 도구에서 사용)
    private val WRITE_COMMANDS = listOf(
        ">", "tee ", "sed -i", "cp ", "mv ", "echo ",
        "cat >", "cat >>", "chmod ", "chown "
    )

    override fun classify(toolName: String, action: String, args: Map<String, String>): HazardClassification {
        // "path" wins over "file", and both are lowercased. If neither is present, or the command
        // is missing, the result is SAFE.
        val target = when (toolName) {
            "file_read", "file_write", "file_edit", "code_write" ->
                args["path"]?.lowercase() ?: args["file"]?.lowercase()
            "shell_run" -> args["command"]?.lowercase()
            else -> return HazardClassification(HazardLevel.SAFE, name, "")
        } ?: return HazardClassification(HazardLevel.SAFE, name, "")

        // 민감 경로 판별
        val matchedPath = SENSITIVE_PATHS.firstOrNull { target.contains(it) }
            ?: SECRET_FILE_PATTERNS.firstOrNull { it.containsMatchIn(target) }?.pattern

        // matchedPath is either the literal fragment or the regex source text, so the reason may
        // show a pattern. The regexes end in $, so a secret file name must end the target. "cat
        // .env" matches, but "cat .env | head" does not.
        if (matchedPath == null) {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        // 읽기는 CAUTION
        if (toolName == "file_read") {
            return HazardClassification(HazardLevel.CAUTION, name,
                "민감 파일 읽기: $matchedPath")
        }

        // 쓰기는 CRITICAL (단순 경로 매칭)
        if (toolName in listOf("file_write", "file_edit", "code_write")) {
            // Any write to a sensitive path is CRITICAL, whatever the action or content.
            return HazardClassification(HazardLevel.CRITICAL, name,
                "민감 파일 쓰기: $matchedPath")
        }

        // shell_run에서 쓰기 명령어 + 민감 경로 = CRITICAL
        val isWriteCommand = WRITE_COMMANDS.any { target.contains(it) }
        // This is a substring test over the whole command. ">" matches any redirection anywhere,
        // so "cat ~/.ssh/x > y" counts as a write.
        return if (isWriteCommand) {
            HazardClassification(HazardLevel.CRITICAL, name,
                "민감 파일 변경: $matchedPath")
        } else {
            // shell_run에서 민감 경로 접근 (쓰기 아닌 경우) = CAUTION
            HazardClassification(HazardLevel.CAUTION, name,
                "민감 파일 접근: $matchedPath")
        }
    }
}
