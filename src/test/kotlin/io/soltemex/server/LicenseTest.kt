package io.soltemex.server

import io.ktor.http.HttpStatusCode
import io.soltemex.stubs.startLicenseServerStandIn
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assumptions.assumeTrue
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/**
 * The licence route. LicenseRoutes takes the licence server's URL from SOLTEMEX_LICENSE_SERVER
 * alone (read once, from the environment), so the refusal part runs where the test JVM has it
 * pointing at 127.0.0.1; the stand-in is started on that port.
 */
class LicenseTest : ServerTest("soltemex_t_license") {

    @Test
    fun `an activation the licence server refuses is reported and leaves no key`() = serve {
        val ada = register("ada@example.com")
        put("/license", ada.token, """{"licenseKey":""}""").expect(HttpStatusCode.BadRequest, "MISSING_KEY")
        // Keys under 16 characters are refused before the licence server is asked.
        put("/license", ada.token, """{"licenseKey":"SHORT-KEY"}""").expect(HttpStatusCode.BadRequest, "INVALID_KEY")

        val url = System.getenv("SOLTEMEX_LICENSE_SERVER")
        assumeTrue(url != null && URI(url).host == "127.0.0.1", "SOLTEMEX_LICENSE_SERVER is not set to a local stand-in")
        val standIn = startLicenseServerStandIn(URI(url).port).also { it.start(wait = false) }
        try {
            put("/license", ada.token, """{"licenseKey":"AAAA-BBBB-CCCC-DDDD","deviceId":"dev-1"}""")
                .expect(HttpStatusCode.BadRequest, "LICENSE_REFUSED")
            val status = get("/license", ada.token).expect(HttpStatusCode.OK)
            assertFalse(status.data.jsonObject["hasLicenseKey"]!!.jsonPrimitive.boolean)
            assertEquals("SAAS", status.str("edition"))
        } finally {
            standIn.stop(100, 1000)
        }
    }
}
