package io.soltemex.platform.credential

/**
 * 저장된 자격증명 행 (데이터는 암호문 그대로).
 */
data class CredentialRecord(
    val id: String,
    val owner: CredentialOwner,
    val ownerUserId: Long?,
    val projectId: Long?,
    val serviceType: ServiceType,
    val serviceName: String,
    /** ApiKeyCipher 로 암호화한 데이터 JSON */
    val encryptedData: String,
    val createdAt: Long,
    val updatedAt: Long
)
