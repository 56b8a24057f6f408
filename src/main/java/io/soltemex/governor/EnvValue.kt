package io.soltemex.governor

/**
 * 셸 명령 환경에 넣는 서비스 값 — [ServiceProfile]의 다른 이름 (키=baseUrl로 렌더링).
 */
typealias EnvValue = ServiceProfile
