package io.soltemex.server

import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals

class ApplicationTest {

    @Test
    fun `an unknown path is answered with not found`() = testApplication {
        application { module() }
        assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/no-such-path").status)
    }
}
