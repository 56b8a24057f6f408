package io.soltemex.hlw.model

import io.soltemex.governor.ServiceProfile
import io.soltemex.sandbox.ScriptRecordRepository
import io.soltemex.verifier.ApiEndpoint
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * HLW Context - 변수 컨텍스트
 *
 * 한 번의 HLW 실행을 위한 컨텍스트:
 * - variables: 변수들
 * - meta: 메타데이터
 * - iteration: 현재 반복 정보
 */
@Serializable
data class HlwContext(
    val variables: MutableMap<String, JsonElement> = mutableMapOf(),
    val meta: HlwMeta = HlwMeta(),
    val iteration: HlwIteration? = null,
    val userId: String? = null,
    val role: String? = null,
    val knowledgeContext: String? = null,
    val incremental: Boolean = false,
    val sessionId: String? = null,
    // 직렬화되지 않는 런타임 전용 필드
    @Transient val serviceProfiles: Map<String, ServiceProfile> = emptyMap(),
    @Transient val scriptRegistry: ScriptRecordRepository? = null,
    val projectId: Long? = null,
    val workflowIntent: String? = null,
    // 직렬화되지 않는 런타임 전용 필드
    @Transient val knownEndpoints: List<ApiEndpoint> = emptyList(),
    @Transient val serviceBaseUrls: Map<String, String> = emptyMap()
)
