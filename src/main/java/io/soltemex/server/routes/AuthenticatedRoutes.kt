package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Authenticated Routes Module
 *
 * 범용 인증 필요 라우트 등록
 */
object AuthenticatedRoutes {

    /**
     * 인증 필요 라우트 등록
     *
     * auth-jwt 또는 auth-apikey 중 하나만 성공하면 통과 (FirstSuccessful)
     */
    fun registerAuthRoutes(route: Route) {
        // With FirstSuccessful, a request gets through if either the JWT provider or the API-key
        // provider accepts it.
        route.authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            // 파일/템플릿 라우트
            // - / (루트)                            → POST (업로드) / GET (목록)
            // - /{visibility}/{plugin}/{name}/file  → GET (파일 다운로드)
            // - /{visibility}/{plugin}/{name}       → GET (템플릿 조회) / DELETE (템플릿 삭제)
            post(TemplateUploadHandler())
            get(TemplateListHandler())
            get("/{visibility}/{plugin}/{name}/file", TemplateDownloadHandler())
            get("/{visibility}/{plugin}/{name}", TemplateGetHandler())
            delete("/{visibility}/{plugin}/{name}", TemplateDeleteHandler())
        }
    }
}
