package io.soltemex.sandbox

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * ============================================================
 * ScriptVerifier — 스크립트 무결성 검증
 * ============================================================
 *
 * SHA-256 해시 기반으로 스크립트 변조를 감지한다.
 *
 * [검증 항목]
 * 1. ScriptRecord.approved == true
 * 2. 호스트 파일 존재 확인
 * 3. 파일명이 유효한 패턴인지 확인 (경로 탈출 방지)
 * 4. SHA-256 해시가 등록 시 저장된 해시와 일치
 */
object ScriptVerifier {

    /**
     * Letters, digits, '_', '.' and '-' must come before one of the listed lowercase extensions,
     * and '/' is not allowed. So "diagnose.py" passes, but "sub/diagnose.py" and "diagnose.PY"
     * fail.
     */
    private val FILENAME_PATTERN = Regex("^[a-zA-Z0-9_.-]+\\.(py|sh|js|ts|r|pl|rb)$")

    fun isValidFilename(filename: String): Boolean = FILENAME_PATTERN.matches(filename)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun computeFileHash(file: File): String {
        if (!file.exists()) return ""
        val bytes = file.readBytes()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest gives 64
        // characters; 0x0a becomes "0a".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * 스크립트 레코드의 무결성을 검증한다.
     *
     * @param script 스크립트 레코드
     * @param basePath 스크립트 베이스 경로 (예: /home/soltemex/scripts)
     * @return 에러 메시지 (null이면 통과)
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun validateScript(script: ScriptRecord, basePath: String): String? {
        if (!script.approved) {
            return "Script '${script.name}' (${script.scriptId}) is not approved"
        }

        val file = File(basePath, "${script.scriptId}/${script.filename}")
        if (!file.exists()) {
            return "Script file not found: ${file.absolutePath}"
        }

        if (!isValidFilename(script.filename)) {
            return "Invalid filename: ${script.filename}"
        }

        val currentHash = computeFileHash(file)
        if (currentHash != script.fileHash) {
            // Only the first 12 hex characters of each hash go into the message.
            return "Script tampered: hash mismatch (expected=${script.fileHash.take(12)}..., actual=${currentHash.take(12)}...)"
        }

        return null
    }
}
