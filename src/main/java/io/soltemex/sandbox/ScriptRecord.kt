package io.soltemex.sandbox

/**
 * ============================================================
 * ScriptRecord — 사전 등록 스크립트 메타데이터
 * ============================================================
 *
 * 미리 등록하고 승인한 스크립트의 레코드.
 * 스크립트 실행 시 이 레코드를 기반으로
 * 무결성 검증(SHA-256 해시 비교)을 수행한다.
 *
 * [보안 모델]
 * - 승인(approved) 후에만 실행 가능
 * - 실행 전 SHA-256 해시 대조로 변조 감지
 *
 * [파일 구조]
 * {scripts-base}/{script-id}/{filename}  (예: scripts/reg-diagnose/diagnose.py)
 */
data class ScriptRecord(
    val scriptId: String,
    val name: String,
    val version: Int = 1,
    val filename: String,
    val fileHash: String,
    val projectId: Long,
    val ownerUserId: Long,
    val description: String? = null,
    val argsSchema: String? = null,
    val riskLevel: String = "HIGH",
    val approved: Boolean = false,
    val approvedBy: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
