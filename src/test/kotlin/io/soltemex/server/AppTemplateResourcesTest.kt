package io.soltemex.server

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The app UI's shipped resources under /api/v2/wiiivapp: catalog, rendered template and its lib file. */
class AppTemplateResourcesTest {

    @Test
    fun `the catalog lists its template, which renders in the asked language and loads a served lib file`() = testApplication {
        application { module(dbUrl = null) }
        assertTrue(""""id":"counter"""" in client.get("/api/v2/wiiivapp/templates").bodyAsText().replace(Regex("\\s"), ""))
        val html = client.get("/api/v2/wiiivapp/templates/counter?lang=en").bodyAsText()
        assertTrue("const LANG = 'en';" in html, html)
        val lib = Regex("""src="/api/v2(/wiiivapp/lib/[^"]+)"""").find(html)!!.groupValues[1]
        val served = client.get("/api/v2$lib")
        assertEquals(ContentType.Application.JavaScript, served.contentType()?.withoutParameters())
        assertTrue("WiiivApp" in served.bodyAsText())
    }
}
