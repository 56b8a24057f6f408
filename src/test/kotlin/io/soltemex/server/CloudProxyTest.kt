package io.soltemex.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.queryString
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.client.statement.bodyAsText
import io.soltemex.server.TestServer.api
import org.junit.jupiter.api.Assumptions.assumeTrue
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The cloud proxy (/api/v2/cloud/...). CloudProxyRoutes takes its base URL from SOLTEMEX_CLOUD_API_URL
 * (read once, from the environment), so this runs where the test JVM has it pointing at 127.0.0.1;
 * a small server on that port answers with what it was sent.
 */
class CloudProxyTest {

    @Test
    fun `the cloud proxy forwards method, path, query and body to the server the setting names`() = testApplication {
        val url = System.getenv("SOLTEMEX_CLOUD_API_URL")
        assumeTrue(url != null && URI(url).host == "127.0.0.1", "SOLTEMEX_CLOUD_API_URL is not set to a local server")
        val cloud = embeddedServer(Netty, port = URI(url).port) {
            routing {
                post("${URI(url).path}/projects/{id}") {
                    call.respondText("${call.parameters["id"]} ${call.request.queryString()} ${call.receiveText()}", status = HttpStatusCode.Accepted)
                }
            }
        }.start(wait = false)
        try {
            application { module(dbUrl = TestServer.freshDbUrl("soltemex_t_cloud")) }
            val res = client.api(HttpMethod.Post, "/api/v2/cloud/projects/7?x=1", json = """{"a":1}""")
            assertEquals(HttpStatusCode.Accepted, res.status)
            assertEquals("""7 x=1 {"a":1}""", res.bodyAsText())
        } finally {
            cloud.stop(100, 1000)
        }
    }
}
