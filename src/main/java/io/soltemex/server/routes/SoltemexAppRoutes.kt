/*
 * Serves the UI's bundled JS/CSS files from the classpath and HTML pages rendered by
 * TemplateResolver, all under /wiiivapp. Both name-taking endpoints validate the name the same way
 * before using it, and answer 400 for a bad name or 404 for a missing item, each with an error
 * map.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.soltemex.governor.TemplateResolver
import kotlin.text.Charsets

/**
 * SoltemexApp 정적 에셋 / 템플릿 라우트
 *
 * PURPOSE: SoltemexApp UI가 사용하는 리소스를 서버에서 제공.
 *   스레드 컨텍스트 classloader로 JAR 내 리소스 접근.
 * OWNS: /wiiivapp/lib/{name}, /wiiivapp/templates, /wiiivapp/templates/{name} 엔드포인트
 */
fun Route.soltemexAppRoutes() {

    route("/wiiivapp") {

        // GET /wiiivapp/lib/{name} → resources/wiiivapp/{name}
        get("/lib/{name}") {
            val name = call.parameters["name"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "name required"))

            // 화이트리스트: 허용 파일명 제한
            val safeName = name.replace(Regex("[^a-zA-Z0-9._-]"), "")
            // Any stripped character makes safeName differ, so "a/b.js" (becoming "ab.js") is
            // rejected; "..js" survives stripping but still fails the ".." check.
            if (safeName != name || safeName.contains("..")) {
                return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "invalid name"))
            }

            // The path is resolved from the classpath root of the current thread's context
            // classloader, and a null stream means the file is absent.
            val stream = Thread.currentThread().contextClassLoader
                .getResourceAsStream("wiiivapp/$safeName")
                ?: return@get call.respond(
                    HttpStatusCode.NotFound,
                    mapOf("error" to "library not found: $safeName")
                )

            // The suffix picks the type: "app.css" gets text/css, while any other suffix, e.g.
            // ".png", falls back to octet-stream.
            val contentType = when {
                safeName.endsWith(".css") -> ContentType.Text.CSS
                safeName.endsWith(".js")  -> ContentType.Application.JavaScript
                else                      -> ContentType.Application.OctetStream
            }

            // The whole resource is read into memory, and use closes the stream afterwards.
            call.respondBytes(stream.use { it.readBytes() }, contentType, HttpStatusCode.OK)
        }

        // GET /wiiivapp/templates
        //   등록된 템플릿 목록.
        //
        // GET /wiiivapp/templates/{name}?lang=ko
        //   템플릿을 렌더링한 HTML 서빙.
        get("/templates") {
            call.respond(HttpStatusCode.OK, TemplateResolver.listTemplates())
        }

        get("/templates/{name}") {
            val name = call.parameters["name"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "name required"))

            val safeName = name.replace(Regex("[^a-zA-Z0-9._-]"), "")
            if (safeName != name || safeName.contains("..")) {
                return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "invalid name"))
            }

            // Without a lang parameter the language is "ko", so "?lang=en-US-x" becomes "en-US".
            val lang = call.request.queryParameters["lang"] ?: "ko"
            // lang은 최대 5자, 작은따옴표 제거 후 렌더링에 전달
            val langKey = lang.take(5).replace("'", "")

            // A null result from renderTemplate is treated as an unknown template.
            val html = TemplateResolver.renderTemplate(safeName, langKey)
                ?: return@get call.respond(
                    HttpStatusCode.NotFound,
                    mapOf("error" to "template not found: $safeName")
                )

            // The HTML is encoded explicitly as UTF-8 bytes.
            call.respondBytes(html.toByteArray(Charsets.UTF_8), ContentType.Text.Html, HttpStatusCode.OK)
        }
    }
}
