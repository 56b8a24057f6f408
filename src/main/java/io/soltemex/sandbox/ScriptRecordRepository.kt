package io.soltemex.sandbox

import java.sql.SQLException

/**
 * ============================================================
 * ScriptRecordRepository — 스크립트 레코드 저장소 인터페이스
 * ============================================================
 */
interface ScriptRecordRepository {

    /**
     * 스크립트 레코드 저장 (INSERT or UPDATE)
     */
    @Throws(SQLException::class)
    fun save(record: ScriptRecord): ScriptRecord

    /**
     * scriptId로 조회
     */
    @Throws(SQLException::class)
    fun findById(scriptId: String): ScriptRecord?

    /**
     * 스크립트 이름 + projectId로 조회
     */
    @Throws(SQLException::class)
    fun findByNameAndProject(name: String, projectId: Long): ScriptRecord?

    /**
     * projectId로 전체 스크립트 목록 조회
     */
    @Throws(SQLException::class)
    fun findByProject(projectId: Long): List<ScriptRecord>

    /**
     * projectId와 name으로 존재 여부 확인
     */
    @Throws(SQLException::class)
    fun existsByNameAndProject(name: String, projectId: Long): Boolean

    /**
     * scriptId로 스크립트 레코드 삭제. 성공 시 true, 미존재 시 false
     */
    @Throws(SQLException::class)
    fun deleteById(scriptId: String): Boolean

    /**
     * 스크립트 해시가 레코드와 일치하는지 확인
     */
    @Throws(SQLException::class)
    fun matchesHash(scriptId: String, fileHash: String): Boolean
}
