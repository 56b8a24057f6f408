/*
 * Classifies a shell_run command for network and SSH changes. The command is lowercased, checked
 * first against the SSH config paths and then against the network and firewall patterns, and the
 * first hit decides the level. Any other tool, a missing command or no match gives SAFE.
 */
package io.soltemex.hazard

/**
 * NetworkConfigGuard — 네트워크 설정 위험 감지
 *
 * shell_run 명령어에서 네트워크 설정 변경 키워드를 감지한다.
 *
 * 탐지 대상:
 * ```
 * HAZARDOUS:
 *   iptables, ufw, firewall-cmd, route add/del,
 *   ip route add/del, ifconfig up/down, ip link set up/down
 *
 * CRITICAL:
 *   SSH 설정 변경 (sshd_config, ssh_config 수정)
 * ```
 */
object NetworkConfigGuard : HazardGuard {

    override val name = "NetworkHazardGuard"

    /**
     * All patterns are lowercase because they run against the lowercased command, so
     * "NetworkManager" is matched by "networkmanager".
     */
    private val shellPatterns = listOf(
        Regex("""\biptables\b"""),
        Regex("""\bufw\b"""),
        Regex("""\bfirewall-cmd\b"""),
        Regex("""\broute\s+(add|del)\b"""),
        Regex("""\bip\s+route\s+(add|del)\b"""),
        Regex("""\bifconfig\s+\S+\s+(up|down)\b"""),
        Regex("""\bip\s+link\s+set\s+\S+\s+(up|down)\b"""),
        Regex("""\bnmcli\b.*\bmod(ify)?\b"""),
        Regex("""\bsystemctl\s+(start|stop|restart|disable)\s+.*\b(ssh|sshd|networkmanager|network|firewalld|firewall)\b""")
    )

    private val sshConfigPatterns = listOf(
        Regex("""/etc/ssh/sshd_config"""),
        Regex("""/etc/ssh/ssh_config""")
    )

    override fun classify(
        tool: String,
        action: String,
        params: Map<String, String>
    ): HazardClassification {
        if (tool != "shell_run") {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        val command = params["command"]?.lowercase()
            ?: return HazardClassification(HazardLevel.SAFE, name, "")

        // SSH 설정 파일 수정 시도 (CRITICAL)
        for (pattern in sshConfigPatterns) {
            // Once an SSH config path appears, this branch always returns, so the general network
            // loop below is reached only for commands naming neither path.
            if (pattern.containsMatchIn(command)) {
                // 쓰기 동작인지 확인 (읽기는 CAUTION)
                val isWrite = command.contains(">") || command.contains("tee") ||
                        command.contains("sed -i") || command.contains("echo") ||
                        Regex("""\b(cp|mv)\s[^;&|\n]*\s/etc/ssh/sshd?_config[ \t]*($|[;&|\n])""").containsMatchIn(command)
                return if (isWrite) {
                    HazardClassification(HazardLevel.CRITICAL, name, "SSH 설정 변경")
                } else {
                    // A non-write mention of an SSH file still rises to HAZARDOUS if a network
                    // pattern hits; for example "cat /etc/ssh/sshd_config; ufw status" matches the
                    // ufw pattern.
                    val net = shellPatterns.firstOrNull { it.containsMatchIn(command) }
                    if (net != null) {
                        HazardClassification(HazardLevel.HAZARDOUS, name, "네트워크 설정 변경: ${net.pattern}")
                    } else {
                    HazardClassification(HazardLevel.CAUTION, name, "SSH 설정 읽기")
                    }
                }
            }
        }

        // 방화벽/네트워크 명령 (HAZARDOUS)
        for (pattern in shellPatterns) {
            // Patterns are tried in list order, and the regex text of the first one that matches
            // is put into the reason.
            if (pattern.containsMatchIn(command)) {
                return HazardClassification(
                    HazardLevel.HAZARDOUS, name,
                    "네트워크 설정 변경: ${pattern.pattern}"
                )
            }
        }

        return HazardClassification(HazardLevel.SAFE, name, "")
    }
}
