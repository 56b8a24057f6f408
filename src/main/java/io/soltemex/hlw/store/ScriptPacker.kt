package io.soltemex.hlw.store

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * 스크립트 인코딩/디코딩 (base64).
 *
 * 각 단계는 println 으로 호출 위치와 함께 기록된다.
 */
object ScriptPacker {

    private fun callerLocation(): String {
        val st = Thread.currentThread().stackTrace
        // [0]=Thread, [1]=callerLocation, [2]=pack/unpack/..., [3]=실제 호출자
        val frame = st.getOrNull(3)
        // Returns "?" when the stack is too shallow to have a frame at index 3.
        return if (frame != null) "${frame.className.substringAfterLast('.')}.${frame.methodName}:${frame.lineNumber}" else "?"
    }

    /**
     * base64 문자열을 정규화한다.
     *
     * 처리:
     *  - 따옴표 제거
     *  - `data:...;base64,` prefix 제거
     *  - 모든 whitespace 제거
     *  - url-safe alphabet (`-`, `_`) → standard alphabet (`+`, `/`)
     *  - 4 배수가 되도록 `=` padding 추가
     */
    fun normalizeBase64(raw: String): String {
        var s = raw.trim()
        if (s.isEmpty()) return s

        if ((s.startsWith('"') && s.endsWith('"')) ||
            (s.startsWith('\'') && s.endsWith('\'')))
            s = s.substring(1, s.length - 1)

        val dataPrefix = ";base64,"
        val prefIdx = s.indexOf(dataPrefix)
        // The first ";base64," anywhere in the string is taken as the end of the prefix, not only
        // at the start.
        if (prefIdx >= 0) s = s.substring(prefIdx + dataPrefix.length)

        s = s.replace(Regex("\\s"), "")
        s = s.replace('-', '+').replace('_', '/')

        // Example: 6 chars gives mod 2, so "==" is added to make 8. A length of 5 gets "===",
        // which the decoder rejects.
        val mod = s.length % 4
        if (mod != 0) s += "=".repeat(4 - mod)
        return s
    }

    /** base64 문자열 → 정규화 → 디코딩 바이트 반환. */
    fun decodeBytes(packed: String): ByteArray {
        val normalized = normalizeBase64(packed)
        return Base64.getDecoder().decode(normalized)
    }

    /** 문자열 → base64 인코딩 */
    fun pack(script: String): String {
        val result = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_8))
        println("[ScriptPacker.pack] raw=${script.length}c → b64=${result.length}c (caller: ${callerLocation()})")
        return result
    }

    /**
     * base64 문자열 → 문자열 디코딩. 관대한 파싱.
     * 누락 padding, url-safe alphabet, 줄바꿈이 섞인 입력도 정규화 후 디코딩.
     */
    fun unpack(packed: String): String {
        try {
            // Compared with the trimmed input, so surrounding whitespace alone is not reported as
            // normalized.
            val wasModified = normalizeBase64(packed) != packed.trim()
            val decoded = decodeBytes(packed)
            val out = String(decoded, Charsets.UTF_8)
            if (wasModified) {
                println("[ScriptPacker.unpack] b64=${packed.length}c → raw=${out.length}c (NORMALIZED: url-safe/whitespace/padding corrected) (caller: ${callerLocation()})")
            } else {
                println("[ScriptPacker.unpack] b64=${packed.length}c → raw=${out.length}c (caller: ${callerLocation()})")
            }
            return out
        } catch (e: Exception) {
            println("[ScriptPacker.unpack] ❌ FAILED b64=${packed.length}c err=${e.message} (caller: ${callerLocation()})")
            throw e
        }
    }

    /** base64 검증 */
    fun isValidPacked(packed: String): Boolean {
        // Only IllegalArgumentException, which the Base64 decoder throws for bad input, yields
        // false; other exceptions still propagate.
        return try { decodeBytes(packed); println("[ScriptPacker.isValidPacked] ✓ valid b64=${packed.length}c (caller: ${callerLocation()})"); true }
        catch (_: IllegalArgumentException) { println("[ScriptPacker.isValidPacked] ✗ invalid b64=${packed.length}c (caller: ${callerLocation()})"); false }
    }

    /** 파일 → base64 */
    @Throws(IOException::class)
    fun packFile(path: String): String {
        println("[ScriptPacker.packFile] path=$path (caller: ${callerLocation()})")
        val content = Files.readString(Path.of(path))
        val result = Base64.getEncoder().encodeToString(content.toByteArray(Charsets.UTF_8))
        println("[ScriptPacker.packFile] read=${content.length}c → b64=${result.length}c")
        return result
    }

    /** 스크립트 타입 자동 감지 (shebang, 없으면 앞 500자의 키워드) */
    fun detectInterpreter(script: String): String {
        val firstLine = script.lineSequence().firstOrNull()?.trim() ?: ""
        val result = when {
            firstLine.startsWith("#!") -> {
                val raw = firstLine.removePrefix("#!")
                // Without "env ", substringAfter returns the whole line, so "#!/bin/bash -x" gives
                // "/bin/bash" as a full path; "#!/usr/bin/env python3 -u" gives "python3"; a bare
                // "#!" falls back to "bash".
                val interp = raw.substringAfter("env ").trim().substringBefore(" ")
                interp.ifBlank { "bash" }
            }
            else -> {
                val head = script.take(500)
                when {
                    // Checks run in order, so a script whose head has "import " is python3 even if
                    // it also matches the node keywords.
                    head.contains("import ") || head.contains("def ") || head.contains("print(") -> "python3"
                    head.contains("require(") || head.contains("=> ") || head.contains("const ") -> "node"
                    // && binds tighter than ||, so "puts " alone means ruby, but "require " also
                    // needs "end".
                    head.contains("puts ") || head.contains("require ") && head.contains("end") -> "ruby"
                    else -> "bash"
                }
            }
        }
        println("[ScriptPacker.detectInterpreter] script=${script.length}c → $result (caller: ${callerLocation()})")
        return result
    }
}
