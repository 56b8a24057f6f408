package io.soltemex.inlet

import java.sql.SQLException

/**
 * Inlet Store Interface
 *
 * Inlet CRUD 인터페이스.
 */
interface InletStore {

    /**
     * 프로젝트의 Inlet 목록 조회
     */
    fun listByProject(projectId: Long): List<InletConfig>

    /**
     * ID로 Inlet 조회
     */
    fun findById(inletId: Long): InletConfig?

    /**
     * Inlet 생성
     */
    @Throws(SQLException::class)
    fun create(config: InletConfig): InletConfig

    /**
     * Inlet 수정
     */
    fun update(config: InletConfig): Boolean

    /**
     * Inlet 삭제
     */
    fun delete(inletId: Long): Boolean

    /**
     * 활성화된 Inlet 목록
     */
    fun listActive(): List<InletConfig>

    /**
     * 특정 사용자가 생성한 Inlet 목록
     */
    fun listByCreator(userId: Long): List<InletConfig> = emptyList()
}
