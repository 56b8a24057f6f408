package io.soltemex.platform.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * ApiKeyCipher — API 키와 설정값의 AES-256-GCM 암호화.
 *
 * 키: 환경변수 SOLTEMEX_ENCRYPTION_KEY, 없으면 MetaStore 가 첫 부팅 때 만든 encryption_key
 * ([initialize]). 문자열 키는 SHA-256 으로 32 bytes 키가 된다.
 *
 * 암호문 형식: Base64(IV 12 bytes + ciphertext + GCM tag).
 */
object ApiKeyCipher {

    private const val ENV_KEY = "SOLTEMEX_ENCRYPTION_KEY"
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    private val random = SecureRandom()

    @Volatile
    private var key: SecretKeySpec? = System.getenv(ENV_KEY)?.takeIf { it.isNotBlank() }?.let { deriveKey(it) }

    /** 환경변수 키가 없을 때 MetaStore 의 키를 쓴다 (환경변수 키가 있으면 그대로 둔다). */
    fun initialize(secret: String) {
        if (key == null) key = deriveKey(secret)
    }

    /** 암호화 키가 준비되었는가 */
    fun isAvailable(): Boolean = key != null

    fun encrypt(plain: String): String {
        val iv = ByteArray(IV_LENGTH).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, requireKey(), GCMParameterSpec(TAG_BITS, iv))
        val enc = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(iv + enc)
    }

    /** 키가 다르거나 암호문이 변조되면 예외 */
    fun decrypt(encoded: String): String {
        val bytes = Base64.getDecoder().decode(encoded)
        require(bytes.size > IV_LENGTH) { "ciphertext too short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, requireKey(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH))
        return String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
    }

    private fun requireKey(): SecretKeySpec =
        key ?: throw IllegalStateException("$ENV_KEY not set and no stored encryption key")

    private fun deriveKey(secret: String): SecretKeySpec =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(Charsets.UTF_8)), "AES")
}
