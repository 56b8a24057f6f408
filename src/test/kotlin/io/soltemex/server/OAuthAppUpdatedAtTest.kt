package io.soltemex.server

import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals

/** An OAuth app config read back keeps the time of its save. */
class OAuthAppUpdatedAtTest : ServerTest("soltemex_t_oauth_app_time") {

    @Test
    fun `an OAuth app config's updatedAt is the time of its save`() = serve {
        val saved = put("/system/oauth-app/google", admin.token, """{"clientId":"cid","clientSecret":"s","redirectUri":"http://127.0.0.1/cb"}""")
            .expect(HttpStatusCode.OK).str("updatedAt")
        Thread.sleep(20)
        assertEquals(saved, get("/system/oauth-app/google", admin.token).expect(HttpStatusCode.OK).str("updatedAt"))
    }
}
