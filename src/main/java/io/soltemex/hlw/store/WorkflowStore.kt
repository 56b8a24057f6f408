package io.soltemex.hlw.store

import java.sql.SQLException

/**
 * 워크플로우 저장소 인터페이스
 */
interface WorkflowStore {
    /** 레코드 저장 */
    fun save(record: WorkflowRecord)

    /** ID로 조회 */
    fun findById(workflowId: String): WorkflowRecord?

    /** 이름으로 조회 */
    fun findByName(name: String, projectId: Long? = null): WorkflowRecord?

    /** 최근 워크플로우 목록 */
    fun listByProject(projectId: Long? = null, limit: Int = 50): List<WorkflowRecord>

    /**
     * 사용자별 프로젝트 워크플로우 목록 조회
     *
     * @param userId 사용자 ID
     * @param projectKey 프로젝트 key
     * @param limit 최대 반환 수
     * @return 해당 유저의 워크플로우
     */
    @Throws(SQLException::class)
    fun listByProjectForUser(userId: Long, projectKey: String, limit: Int = 50): List<WorkflowRecord>

    /**
     * 워크플로우 소유권 검증
     *
     * @param workflowId 워크플로우 ID
     * @param userId 사용자 ID
     * @return 사용자가 이 워크플로우의 소유자인지 여부
     */
    @Throws(SQLException::class)
    fun isOwner(workflowId: String, userId: String): Boolean

    /** workflowId로 조회 */
    @Throws(SQLException::class)
    fun findByWorkflowId(workflowId: String): WorkflowRecord?

    /** 레코드 삭제 */
    fun delete(workflowId: String): Boolean

    /** 동일 워크플로우 존재 여부 확인 (이름 + 사용자 + 프로젝트) */
    fun findExisting(name: String, userId: String?, projectKey: String?, projectId: Long?): WorkflowRecord?

    /** 동일 이름 + 프로젝트로 워크플로우 조회 */
    fun findByNameAndProject(name: String, userId: String?, projectId: Long?): WorkflowRecord? = null

    /** 키워드 기반 유사 워크플로우 검색 */
    fun findBestMatch(keyword: String, userId: String?, projectId: Long?): Pair<WorkflowRecord, Double>? = null

    /** 워크플로우 이름 변경 (rename) */
    @Throws(SQLException::class)
    fun rename(workflowId: String, newName: String?): Boolean = false

    /**
     * 워크플로우 필드 수정
     */
    @Throws(SQLException::class)
    fun update(workflowId: String, field: String?, value: String?): Boolean

    /**
     * 키워드 + 필터 기반 워크플로우 검색
     * @param keyword 자연어 검색 키워드
     * @param domain 도메인 필터
     * @param userId 사용자 필터
     * @param projectId 프로젝트 필터
     * @param teamId 팀 필터
     * @param origin null=전체
     * @param limit 최대 결과 수
     * @return 매칭된 워크플로우 목록
     */
    fun searchWorkflows(
        keyword: String? = null,
        domain: String? = null,
        userId: Long? = null,
        projectId: Long? = null,
        ownerId: Long? = null,
        teamId: Long? = null,
        origin: String? = null,
        limit: Int = 20
    ): List<WorkflowRecord> = emptyList()
}
