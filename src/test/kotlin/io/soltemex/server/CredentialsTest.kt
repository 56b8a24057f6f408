package io.soltemex.server

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The credential vault (/credentials) and the OAuth app config (/system/oauth-app/{provider}). */
class CredentialsTest : ServerTest("soltemex_t_credentials") {

    private val smtp = """{"serviceType":"SMTP","serviceName":"Mail","fields":{"host":"mail.local","password":"s3cret-pw"}}"""

    @Test
    fun `a user stores a credential, sees it without its fields and deletes it`() = serve {
        val ada = register("t1-ada@example.com")
        val saved = post("/credentials", ada.token, smtp).expect(HttpStatusCode.Created)
        val id = saved.str("id")!!
        assertEquals("USER", saved.str("owner"))

        val listed = get("/credentials", ada.token).expect(HttpStatusCode.OK)
        assertTrue(id in listed.list().map { it.jsonObject["id"]!!.jsonPrimitive.content })
        assertFalse("s3cret-pw" in listed.text)
        val one = get("/credentials/$id", ada.token).expect(HttpStatusCode.OK)
        assertEquals("Mail", one.str("name"))
        assertFalse("s3cret-pw" in one.text)

        delete("/credentials/$id", ada.token).expect(HttpStatusCode.OK)
        get("/credentials/$id", ada.token).expect(HttpStatusCode.NotFound, "NOT_FOUND")
    }

    @Test
    fun `credentials are closed to other users and their input is checked`() = serve {
        val bob = register("t2-bob@example.com")
        val id = post("/credentials", admin.token, smtp).expect(HttpStatusCode.Created).str("id")!!
        get("/credentials/$id", bob.token).expect(HttpStatusCode.Forbidden)
        delete("/credentials/$id", bob.token).expect(HttpStatusCode.Forbidden)
        assertEquals(0, get("/credentials", bob.token).list().size)

        // A SYSTEM credential needs the admin to store and delete it; every user sees it.
        val system = """{"scope":"SYSTEM","serviceType":"SLACK","fields":{"token":"xoxb-1"}}"""
        post("/credentials", bob.token, system).expect(HttpStatusCode.Forbidden)
        val sysId = post("/credentials", admin.token, system).expect(HttpStatusCode.Created).str("id")!!
        assertEquals(listOf(sysId), get("/credentials", bob.token).list().map { it.jsonObject["id"]!!.jsonPrimitive.content })
        delete("/credentials/$sysId", bob.token).expect(HttpStatusCode.Forbidden)

        // Naming another user's credential id does not take it over.
        post("/credentials", bob.token, """{"credentialId":"$id","serviceType":"SMTP","fields":{"host":"x"}}""")
            .expect(HttpStatusCode.Forbidden)
        get("/credentials/$id", admin.token).expect(HttpStatusCode.OK)

        post("/credentials", bob.token, """{"scope":"TEAM","serviceType":"SMTP","fields":{"a":"b"}}""")
            .expect(HttpStatusCode.BadRequest, "INVALID_SCOPE")
        post("/credentials", bob.token, """{"fields":{"a":"b"}}""").expect(HttpStatusCode.BadRequest, "MISSING_SERVICE_TYPE")
        post("/credentials", bob.token, """{"serviceType":"FAX","fields":{"a":"b"}}""")
            .expect(HttpStatusCode.BadRequest, "INVALID_SERVICE_TYPE")
        post("/credentials", bob.token, """{"serviceType":"SMTP","fields":{}}""").expect(HttpStatusCode.BadRequest, "MISSING_FIELDS")
    }

    @Test
    fun `a PROJECT credential is kept to the members of its project`() = serve {
        val ada = register("t4-ada@example.com")
        val bob = register("t4-bob@example.com")
        val pid = project(ada)
        val shared = """{"scope":"PROJECT","projectId":$pid,"serviceType":"SMTP","fields":{"host":"mail.local"}}"""
        val id = post("/credentials", ada.token, shared).expect(HttpStatusCode.Created).str("id")!!
        get("/credentials/$id", ada.token).expect(HttpStatusCode.OK)

        post("/credentials", bob.token, shared).expect(HttpStatusCode.Forbidden, "NOT_MEMBER")
        post("/credentials", bob.token, """{"credentialId":"$id","serviceType":"SMTP","fields":{"host":"x"}}""")
            .expect(HttpStatusCode.Forbidden)
        get("/credentials/$id", bob.token).expect(HttpStatusCode.Forbidden, "NOT_MEMBER")
        delete("/credentials/$id", bob.token).expect(HttpStatusCode.Forbidden, "NOT_MEMBER")
        // The admin, who lists every project's credentials, reads it too.
        get("/credentials/$id", admin.token).expect(HttpStatusCode.OK)
        delete("/credentials/$id", ada.token).expect(HttpStatusCode.OK)
    }

    @Test
    fun `the admin keeps an OAuth app config whose secret is never shown`() = serve {
        val bob = register("t3-bob@example.com")
        val app = """{"clientId":"cid-1","clientSecret":"topsecret","redirectUri":"http://127.0.0.1/cb"}"""
        put("/system/oauth-app/google", bob.token, app).expect(HttpStatusCode.Forbidden)
        put("/system/oauth-app/github", admin.token, app).expect(HttpStatusCode.BadRequest, "INVALID_PROVIDER")
        put("/system/oauth-app/google", admin.token, """{"clientId":"cid-1","redirectUri":"http://127.0.0.1/cb"}""")
            .expect(HttpStatusCode.BadRequest, "INVALID_CLIENT_SECRET")

        put("/system/oauth-app/Google", admin.token, app).expect(HttpStatusCode.OK)
        // A blank secret on a later edit keeps the stored one.
        put("/system/oauth-app/google", admin.token, """{"clientId":"cid-2","redirectUri":"http://127.0.0.1/cb"}""")
            .expect(HttpStatusCode.OK)
        val cfg = get("/system/oauth-app/google", admin.token).expect(HttpStatusCode.OK)
        assertEquals("cid-2", cfg.str("clientId"))
        assertEquals("***", cfg.str("clientSecret"))
        assertFalse("topsecret" in cfg.text)

        // Kakao alone may go without a secret.
        put("/system/oauth-app/kakao", admin.token, """{"clientId":"k-1","redirectUri":"http://127.0.0.1/cb"}""")
            .expect(HttpStatusCode.OK)
        assertEquals("", get("/system/oauth-app/kakao", admin.token).str("clientSecret"))

        delete("/system/oauth-app/google", admin.token).expect(HttpStatusCode.OK)
        assertEquals("", get("/system/oauth-app/google", admin.token).expect(HttpStatusCode.OK).str("clientId"))
    }
}
