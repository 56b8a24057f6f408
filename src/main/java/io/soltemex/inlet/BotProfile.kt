package io.soltemex.inlet

import kotlinx.serialization.Serializable

/**
 * BotProfile — Inlet 봇의 권한과 동작 설정 (InletConfig.botProfileJson).
 *
 * Missing keys take these defaults, so `{}` is the most restricted profile.
 */
@Serializable
data class BotProfile(
    /** 작업 수준 (예: "FULL"은 워크플로 생성까지 허용) */
    val level: String = "BASIC",
    /** "OPERATOR" 또는 "VIEWER"; 그 외 값은 VIEWER로 취급 */
    val permissionLevel: String = "VIEWER",
    /** 세션에 주입할 시스템 프롬프트 */
    val systemPrompt: String? = null,
    val allowedDomains: List<String> = emptyList(),
    val allowedMethods: List<String> = emptyList(),
    /** 한 세션의 최대 대화 턴 수 */
    val maxTurns: Int = 50
)
