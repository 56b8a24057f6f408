package io.soltemex.platform.store

import java.security.MessageDigest

/**
 * 문서 내용 해시 (중복 수집 판별용): SHA-256 hex.
 */
object ContentHasher {
    fun hash(content: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(content.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
