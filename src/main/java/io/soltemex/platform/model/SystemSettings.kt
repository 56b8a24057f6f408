package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * 시스템 설정.
 *
 * - [projectCreationMode]: "ALL" (누구나) / "ALLOWED" (canCreateProject 사용자) / "ADMIN_ONLY"
 */
@Serializable
data class SystemSettings(
    val projectCreationMode: String = "ALL"
)
