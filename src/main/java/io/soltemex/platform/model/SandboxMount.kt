package io.soltemex.platform.model

import java.security.MessageDigest
import kotlinx.serialization.Serializable

/**
 * Sandbox Mount Model
 *
 * 사용자의 파일 접근 범위를 마운트 단위로 관리한다.
 * 각 마운트는 사용자의 실제 파일시스템 경로를 ID로 매핑한다.
 */
@Serializable
data class SandboxMount(
    val id: Long = 0,
    val userId: Long,
    val mountId: String,           // 고유 ID (예: "work", "photos", "a3f2bc1")
    val label: String,             // 검사용 이름 (예: "Work Docs")
    val sourcePath: String,        // 실제 경로 (예: "~/Documents/work")
    val isActive: Boolean = true,
    val createdAt: String? = null
) {
    companion object {
        /**
         * mountId 자동 생성: 경로 마지막 요소 + 경로 SHA-256 해시 앞 3바이트(hex)
         */
        fun generateMountId(sourcePath: String): String {
            // Backslashes become slashes and trailing slashes drop, so "C:\Docs\Work\" yields
            // "work"; symbol runs become "_", capped at 30 chars.
            val lastComponent = sourcePath
                .replace('\\', '/')
                .trimEnd('/')
                .substringAfterLast('/')
                .lowercase()
                .replace(Regex("[^a-z0-9가-힣]+"), "_")
                .trim('_')
                .take(30)

            // Hashes the raw path, so "a/b" and "a/b/" get different ids; 3 bytes give 6 hex
            // chars.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(sourcePath.toByteArray())
                .take(3)
                .joinToString("") { "%02x".format(it) }

            // A path like "/" leaves a blank name, so the bare hash is returned.
            return if (lastComponent.isBlank()) hash else "${lastComponent}_${hash}"
        }
    }
}
