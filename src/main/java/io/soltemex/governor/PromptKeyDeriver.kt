package io.soltemex.governor

import java.util.Base64

/**
 * prompt-sections.wis 복호화 키 조회
 *
 * 키는 이 빌드에 들어 있지 않다. 운영자가 환경 변수 SOLTEMEX_PROMPT_KEY_{version}에 Base64로
 * 준 256비트 키만 쓰며, 없으면 예외를 던져 PromptSectionStore 적재가 실패하고
 * PromptLoader의 리소스 경로가 쓰인다.
 */
object PromptKeyDeriver {
    fun deriveKey(version: Int): ByteArray {
        val encoded = System.getenv("SOLTEMEX_PROMPT_KEY_$version")
            ?: throw IllegalStateException("prompt section key v$version is not configured")
        val key = Base64.getDecoder().decode(encoded.trim())
        require(key.size == 32) { "prompt section key v$version must be 32 bytes" }
        return key
    }
}
