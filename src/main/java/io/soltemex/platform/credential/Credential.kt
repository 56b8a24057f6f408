package io.soltemex.platform.credential

/**
 * 조회용 자격증명: 필드 이름과 마스킹된 값만 담는다 (평문은 loadData 로만 꺼낸다).
 */
data class Credential(
    val id: String,
    val owner: CredentialOwner,
    val ownerId: Long?,
    val projectId: Long?,
    val serviceType: ServiceType,
    val serviceName: String,
    val fieldNames: List<String>,
    val maskedData: Map<String, String>,
    val createdAt: Long,
    val updatedAt: Long
)
