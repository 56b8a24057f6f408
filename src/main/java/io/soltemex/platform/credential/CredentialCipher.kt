package io.soltemex.platform.credential

import io.soltemex.platform.crypto.ApiKeyCipher

/**
 * 자격증명 / 대화 내용 암호화 (ApiKeyCipher 의 키) 와 표시용 마스킹.
 */
object CredentialCipher {

    fun encrypt(plain: String): String = ApiKeyCipher.encrypt(plain)

    fun decrypt(encoded: String): String = ApiKeyCipher.decrypt(encoded)

    /** 값마다 앞 2자만 남기고 "****" (4자 이하는 전부 "****"). */
    fun mask(data: Map<String, String>): Map<String, String> =
        data.mapValues { (_, v) -> if (v.length <= 4) "****" else v.take(2) + "****" }
}
