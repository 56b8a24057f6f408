/*
 * Starts the module with no database URL under Ktor's test host and checks that the server still
 * comes up. The root path answers 200 with a banner. A protected API path answers 401 in the JSON
 * envelope. An unknown API path answers 404.
 */
package io.soltemex.server

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ApplicationTest {

    @Test
    fun `without a database the server starts, shows its banner, refuses a protected path and knows no other`() = testApplication {
        application { module(dbUrl = null) }
        val banner = client.get("/")
        assertEquals(HttpStatusCode.OK, banner.status)
        assertTrue(banner.bodyAsText().startsWith("soltemex"))
        val refused = client.get("/api/v2/me")
        assertEquals(HttpStatusCode.Unauthorized, refused.status)
        assertTrue(refused.bodyAsText().contains("\"success\""))
        assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/no-such-path").status)
    }
}
