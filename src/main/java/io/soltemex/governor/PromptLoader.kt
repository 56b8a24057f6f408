package io.soltemex.governor

import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * PromptLoader - Loads prompts via PromptSectionStore, with encrypted resource fallback
 *
 * 로딩 우선순위:
 * 1. PromptSectionStore
 * 2. prompts/{section-id}.enc 리소스
 * 3. prompts/{section-id}.txt 리소스 (평문)
 *
 * 환경변수 SOLTEMEX_PROMPT_KEY(복호화 키)로 제어.
 *
 * 개발 편의 (SOLTEMEX_PROMPT_PREFER_TXT=true), Store 조회 실패 시:
 * 1. prompts/{section-id}.txt 클래스패스
 * 2. {SOLTEMEX_PROMPT_SRC_DIR 또는 soltemex-backend/soltemex-core/src/main/resources/prompts}/{section-id}.txt 파일시스템
 * 3. .enc → .txt 폴백 체인
 */
object PromptLoader {

    /**
     * Keeps the stripped text until clearCache. A load that throws is not stored, so it is retried
     * on the next call.
     */
    private val cache = mutableMapOf<String, String>()

    fun clearCache() = cache.clear()

    /**
    * 레거시 prefix 제거 정규식: [WI-CONV-1a2b-P1] 형태
    */
    private val prefixPattern = Regex("""^\[([A-Z][A-Z0-9]*(?:-[A-Z0-9]+)*-[a-f0-9]{4}-P[1-3])\] """)

    /**
    * 텍스트에서 모든 섹션 prefix 제거 (레거시 텍스트 호환용)
    */
    fun stripPrefixes(text: String): String {
        // lines() also splits on \r\n and \r, so the output uses \n only. A prefix is removed only
        // at line start with one trailing space, e.g. "[WI-CONV-1a2b-P1] Hi" becomes "Hi".
        return text.lines().joinToString("\n") { line ->
            prefixPattern.replaceFirst(line, "")
        }
    }

    // 암호화용 고정 salt (키 파생에 사용)
    private val salt = "soltemex-prompt-salt-v1".toByteArray()
    private const val iterations = 10000
    private const val keyLength = 256

    // 복호화 키 우선순위: 1. env 변수 2. prompt-config.yml 3. 기본값
    private val encryptionKey: String by lazy {
        // Resolved once, on first use. Later changes to the variable or the config are not seen.
        System.getenv("SOLTEMEX_PROMPT_KEY")
            ?: readKeyFromConfig()
            ?: "YOUR_PROMPT_KEY"
    }

    /**
     * 프롬프트 로드
     * PromptSectionStore에서 먼저 시도, 실패 시 로컬 리소스 fallback
     * 레거시 prefix([WI-...]) 자동 제거 (stripPrefixes)
     *
     * SOLTEMEX_PROMPT_PREFER_TXT=true 모드:
     * `Store → prompts/{section-id}.txt → 파일시스템 .txt → .enc → .txt → 에러` 순서로 로드
     *
     * @param sectionId 섹션 ID
     */
    fun getPrompt(sectionId: String): String = cache.getOrPut(sectionId) {
        // A store exception is treated like empty content, so loading falls through to local
        // resources.
        val storeContent = try {
            PromptSectionStore.getSectionContent(sectionId)
        } catch (e: Exception) { "" }
        stripPrefixes(if (storeContent.isNotEmpty()) storeContent else readPromptResource(sectionId))
    }

    /**
     * 로컬 리소스에서 프롬프트 읽기 (.enc → .txt fallback)
     * SOLTEMEX_PROMPT_PREFER_TXT=true일 때는 .txt 우선
     */
    private fun readPromptResource(sectionId: String): String {
        val cl = PromptLoader::class.java.classLoader
        // Only the exact string "true" enables the text-first order.
        val preferTxt = System.getenv("SOLTEMEX_PROMPT_PREFER_TXT") == "true"

        if (preferTxt) {
            cl.getResourceAsStream("prompts/$sectionId.txt")?.let { stream ->
                return stream.bufferedReader().use { it.readText() }
            }
            // 클래스패스에 없으면 → 소스 파일 시스템에서 로드
            // SOLTEMEX_PROMPT_SRC_DIR 또는 CWD 기준 상대경로 자동 탐색
            val srcDirCandidates = listOfNotNull(
                System.getenv("SOLTEMEX_PROMPT_SRC_DIR"),
                "soltemex-backend/soltemex-core/src/main/resources/prompts",
            )
            // Relative candidates resolve against the working directory. The env directory is
            // checked first.
            val srcFile = srcDirCandidates.map { File("$it/$sectionId.txt") }
                .firstOrNull { it.exists() && it.isFile }
            if (srcFile != null) {
                println("[PROMPT] Loaded from filesystem: ${srcFile.absolutePath}")
                return srcFile.readText()
            }
            // txt 없으면 .enc 폴백
        }

        // .enc 우선 (암호화된 프롬프트)
        cl.getResourceAsStream("prompts/$sectionId.enc")?.let { stream ->
            return decrypt(stream.use { it.readBytes() })
        }
        // .txt 폴백 (텍스트 프롬프트)
        cl.getResourceAsStream("prompts/$sectionId.txt")?.let { stream ->
            return stream.bufferedReader().use { it.readText() }
        }
        throw IllegalStateException("Prompt resource not found: prompts/$sectionId.enc or .txt")
    }

    /**
     * 프롬프트 암호화 (IV + 암호문)
     */
    fun encrypt(plainText: String, key: String = encryptionKey): ByteArray {
        val secretKey = deriveKey(key)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // Initialized without parameters, the cipher picks a random IV. The IV is prepended so
        // decrypt can recover it.
        val iv = cipher.iv
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return iv + encrypted
    }

    /**
     * 프롬프트 복호화
     */
    fun decrypt(encrypted: ByteArray, key: String = encryptionKey): String {
        val secretKey = deriveKey(key)
        // Mirrors the layout from encrypt: bytes 0-15 are the IV and the rest is ciphertext. Input
        // under 16 bytes throws here.
        val iv = encrypted.copyOfRange(0, 16)
        val data = encrypted.copyOfRange(16, encrypted.size)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
        val decrypted = cipher.doFinal(data)
        return String(decrypted, Charsets.UTF_8)
    }

    private fun deriveKey(key: String): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // The same key string with the fixed salt always yields the same 256-bit AES key, so
        // decrypt reproduces the key used by encrypt.
        val spec = PBEKeySpec(key.toCharArray(), salt, iterations, keyLength)
        val secretKey = factory.generateSecret(spec)
        return SecretKeySpec(secretKey.encoded, "AES")
    }

    /**
     * 클래스패스의 prompt-config.yml에서 암호화 키 읽기
     */
    private fun readKeyFromConfig(): String? {
        return try {
            val stream = PromptLoader::class.java.classLoader
                .getResourceAsStream("prompt-config.yml")
            if (stream != null) {
                val content = stream.bufferedReader().use { it.readText() }
                val match = Regex("encryption-key:\\s*\"([^\"]+)\"").find(content)
                return match?.groupValues?.get(1)
            }
            null
        } catch (e: Exception) {
            null
        }
    }
}
