package io.soltemex.governor

/**
 * Governor 가 사용자 요청에 대해 결정하는 라우팅 모드.
 */
enum class RoutingMode {
    /**
     * Declaration order fixes each mode's ordinal and values() order.
     */
    DIRECT,
    HLW,
    EXECUTE_FIRST,
}
