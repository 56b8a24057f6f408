package io.soltemex.platform.credential

/**
 * Stored by name and read back with valueOf, so renaming breaks existing rows.
 */
enum class ServiceType {
    // 인프라 서비스
    SMTP, SLACK, DB, API, SSH, REDIS, KAFKA, CUSTOM,
    // OAuth 서비스
    OAUTH_GOOGLE, OAUTH_MICROSOFT, OAUTH_KAKAO,
    // 메신저 채널
    DISCORD, TELEGRAM, LINE_WORKS, KAKAO_WORK, LINE_MESSAGING,
    // 협업 도구 API 키
    NOTION, ATLASSIAN, LINEAR,
    // Outbound 범용
    WEBHOOK,
    // Gmail
    GMAIL_APP_PASSWORD,
}
