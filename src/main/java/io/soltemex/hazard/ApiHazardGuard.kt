package io.soltemex.hazard

// ============================================================================
// ApiHazardGuard — http_request 도구에 특화
// ============================================================================

/**
 * API 위험 Guard — http_request 도구 분류
 *
 * GET/HEAD/OPTIONS → SAFE
 * POST/PUT/PATCH → CAUTION (일반), HAZARDOUS (결제/주문 또는 데이터 관련)
 * DELETE → HAZARDOUS (일반), CRITICAL (결제/주문 관련)
 * 그 외 → CAUTION
 */
object ApiHazardGuard : HazardGuard {

    override val name = "ApiHazardGuard"

    // 결제/주문 관련 위험 경로 패턴
    private val DESTRUCTIVE_PATHS = listOf(
        "/order", "/payment", "/charge", "/refund", "/transfer",
        "/withdraw", "/purchase", "/checkout", "/billing",
        "/subscription", "/cancel", "/terminate", "/deactivate"
    )

    // 데이터 변경 경로 패턴
    private val DATA_PATHS = listOf(
        "/user", "/member", "/account", "/product", "/item",
        "/inventory", "/stock", "/config", "/setting",
        "/role", "/permission", "/notification", "/email",
        "/mail", "/sms", "/send"
    )

    override fun classify(toolName: String, action: String, args: Map<String, String>): HazardClassification {
        // Other tools are left to other guards; SAFE here never lowers the registry's overall
        // result.
        if (toolName != "http_request") {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        // A missing method counts as GET, so a request without one is SAFE. Uppercasing makes
        // "post" and "POST" equal.
        val method = (args["method"] ?: "GET").uppercase()
        // Lowercasing makes path matching case-insensitive. A missing URL becomes empty and
        // matches no pattern.
        val url = (args["url"] ?: "").lowercase()

        // GET/HEAD/OPTIONS → SAFE
        if (method in listOf("GET", "HEAD", "OPTIONS")) {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        // URL 경로 위험도 판별
        val hasDestructivePath = DESTRUCTIVE_PATHS.any { url.contains(it) }
        // Plain substring tests over the whole URL, including host and query. For example,
        // "/users/1" hits "/user" and "/ordering" hits "/order".
        val hasDataPath = DATA_PATHS.any { url.contains(it) }

        // For DELETE, only a payment or order path raises the level. A data path leaves it at
        // HAZARDOUS.
        return when (method) {
            "DELETE" -> {
                if (hasDestructivePath) {
                    HazardClassification(HazardLevel.CRITICAL, name,
                        "DELETE $url: 결제/주문 관련 삭제")
                } else {
                    HazardClassification(HazardLevel.HAZARDOUS, name, "DELETE $url")
                }
            }
            "PUT", "POST", "PATCH" -> {
                when {
                    hasDestructivePath -> HazardClassification(HazardLevel.HAZARDOUS, name,
                        "$method $url: 결제/주문 관련 변경")
                    hasDataPath -> HazardClassification(HazardLevel.HAZARDOUS, name,
                        "$method $url: 데이터 변경")
                    else -> HazardClassification(HazardLevel.CAUTION, name, "$method $url")
                }
            }
            else -> {
                // CONNECT, TRACE, 알 수 없는 메서드 → CAUTION
                HazardClassification(HazardLevel.CAUTION, name, "$method $url")
            }
        }
    }
}
