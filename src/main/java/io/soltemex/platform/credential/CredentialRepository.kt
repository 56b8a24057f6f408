package io.soltemex.platform.credential

import java.sql.SQLException

/**
 * USER rows match owner_user_id and PROJECT rows match project_id. SYSTEM rows match any caller.
 * findByServiceType returns the first hit in USER, PROJECT, SYSTEM order.
 */
interface CredentialRepository {
    /** 자격증명 저장 (같은 id가 있으면 교체) */
    fun save(
        id: String,
        owner: CredentialOwner,
        ownerUserId: Long? = null,
        projectId: Long? = null,
        serviceType: ServiceType,
        serviceName: String,
        data: Map<String, String>,
    ): CredentialRecord

    /** 복호화된 credential 데이터 직접 반환 */
    fun loadData(id: String): Map<String, String>?

    fun findById(id: String): Credential?
    fun deleteById(id: String): Boolean

    /**
     * 서비스 유형으로 credential_id 조회.
     * 우선순위: USER(owner) → PROJECT → SYSTEM
     */
    @Throws(SQLException::class)
    fun findByServiceType(
        serviceType: ServiceType,
        ownerUserId: Long,
        projectId: Long? = null,
    ): String?

    /**
     * 사용자가 접근 가능한 credential 목록.
     * SYSTEM + 소속 프로젝트 + 본인 USER credential
     */
    fun list(
        ownerUserId: Long,
        projectId: Long? = null,
        includeSystem: Boolean = false,
    ): List<Credential>

    /** owner 범위별 조회 */
    @Throws(SQLException::class)
    fun listByScope(
        owner: CredentialOwner,
        ownerUserId: Long? = null,
        projectId: Long? = null,
    ): List<Credential>
}
