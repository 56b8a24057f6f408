package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.governor.KnowledgeSelector
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * ApiBackendDiscoveryRoute - Discovers available API backends from Knowledge.
 *
 * Scans Knowledge catalog for API spec documents (containing base URL + methods),
 * fetches each document's full content from PlatformStore, and checks credential
 * vault for each discovered backend. Returns a deduplicated list with credential
 * availability status.
 */
fun Route.apiBackendDiscoveryRoute() {
    get("/discover") {
        val principal = call.principal<UserPrincipal>()!!
        val selector = ServiceRegistry.platformStore?.let { KnowledgeSelector(it) }
        if (selector == null) {
            call.respond(ApiResponse.success(emptyList<ApiBackendEntry>()))
            return@get
        }

        val projectId = call.request.queryParameters["projectId"]?.toLongOrNull()
            ?: principal.projectId
        if (projectId != null && projectId != principal.projectId && !principal.roles.contains("admin")) {
            requireProjectMember() ?: return@get
        }
        val catalog = selector.buildCatalog(projectId)
        if (catalog.isEmpty()) {
            call.respond(ApiResponse.success(emptyList<ApiBackendEntry>()))
            return@get
        }

        // Content-based detection — fetch full doc, scan for API patterns
        val apiMethodRegex = Regex("(GET|POST|PUT|PATCH|DELETE)\\s+/api/", RegexOption.IGNORE_CASE)
        val baseUrlPattern = Regex("Base\\s*URL[:\\s]+`?(https?://[^\\s`\"']+)", RegexOption.IGNORE_CASE)
        val credentialRepo = ServiceRegistry.credentialRepository
        val credentials = credentialRepo?.list(
            principal.userId.toLong(), projectId, principal.roles.contains("admin")
        ) ?: emptyList()

        // Infra/특수 전용 도메인 필터 — 인프라 기본 도메인은 사용자 서비스가 아님
        val excludedHostPatterns = setOf(
            "zendesk.com", "sentry.io", "discord.com", "gitlab.com", "github.com",
            "slack.com", "notion.so", "linear.app", "atlassian.net", "jira.com",
            "asana.com", "elasticsearch", "prometheus", "grafana", "airflow",
            "argocd", "terraform"
        )

        val seenTitles = mutableSetOf<String>()
        val backends = mutableListOf<ApiBackendEntry>()
        val platformStore = ServiceRegistry.platformStore

        for (d in catalog) {
            // Fetch full content from PlatformStore
            val fullDoc = platformStore?.findKnowledgeDocument(d.documentId) ?: continue
            val content = fullDoc.content ?: continue

            // Content-based detection
            val apiEndpointCount = apiMethodRegex.findAll(content).count()
            if (apiEndpointCount < 3) continue

            // Extract base URLs from content (preserving path)
            val baseUrls = baseUrlPattern.findAll(content).map { match ->
                match.groupValues[1]
            }.toList()
            if (baseUrls.isEmpty()) continue

            // baseUrl 도메인 필터 — host:port 매칭
            for (baseUrl in baseUrls.distinct()) {
                // URL에서 host:port 추출
                val hostPort = try {
                    val uri = java.net.URI(baseUrl)
                    "${uri.host}:${if (uri.port > 0) uri.port else 80}"
                } catch (_: Exception) { continue }

                // excludedHostPatterns에 도메인이 포함되어 있으면 제외 (contains 매칭)
                if (excludedHostPatterns.any { hostPort.lowercase().contains(it) }) continue

                // Normalize title for dedup (exact match after cleanup)
                val normalizedTitle = d.title
                    .replace(Regex("\\.(md|txt|json|pdf)$", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("(?i)\\s*(api|명세서?|스펙|spec|guide|가이드|운영)\\s*"), " ")
                    .trim()
                    .lowercase()
                if (normalizedTitle.isBlank() || seenTitles.contains(normalizedTitle)) continue
                seenTitles.add(normalizedTitle)

                val credential = credentials.find { it.serviceName.lowercase() == normalizedTitle }

                backends += ApiBackendEntry(
                    name = normalizedTitle,
                    baseUrl = baseUrl,
                    authEndpoint = "/api/auth/login",
                    hasCredential = credential != null,
                    credentialId = credential?.id
                )
            }
        }

        call.respond(ApiResponse.success(backends))
    }
}
