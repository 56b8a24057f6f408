package io.soltemex.server

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.soltemex.server.config.Edition
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/** The single-page app served from a dist/ folder beside the classes, and the paths it leaves alone. */
class SpaFallbackTest {

    @Test
    fun `beside a served dist an unknown page gets index html and an unknown API path does not`() {
        val dist = File(File(Edition::class.java.protectionDomain.codeSource.location.toURI()), "dist")
        dist.mkdirs()
        File(dist, "index.html").writeText("<html>app</html>")
        try {
            testApplication {
                application { module(dbUrl = TestServer.freshDbUrl("soltemex_t_spa")) }
                val page = client.get("/some/page")
                assertEquals(HttpStatusCode.OK, page.status)
                assertEquals("<html>app</html>", page.bodyAsText())
                assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/no-such-route").status)
            }
        } finally {
            dist.deleteRecursively()
        }
    }
}
