/*
 * Drives the account endpoints end to end through the shared server of ServerTest. Every test runs
 * inside serve, so all tests in the class share one database. That database's first account,
 * admin, is registered before any test runs. Nothing is reset between tests, so each test
 * registers users under emails of its own. The duplicate-email and admin checks depend on admin
 * already existing. Each reply goes through expect, which asserts the status and, when given, the
 * error code before any field is read from data.
 */
package io.soltemex.server

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Accounts through /api/v2: register, login, me, profile, and the user and project memories. */
class AccountsTest : ServerTest("soltemex_t_accounts") {

    @Test
    fun `a registered user logs in, reads and edits the profile`() = serve {
        // admin was registered by the base class with the default password of register, so this
        // test can log in with that password.
        val ada = admin
        val login = post("/login", body = """{"email":"admin@example.com","password":"password-1"}""").expect(HttpStatusCode.OK)
        // Login issues a token whose userId must match the one returned at registration. The next
        // call uses the login token, not the stored one, to show that the new token is accepted.
        assertEquals(ada.userId.toString(), login.data.jsonObject["userId"]!!.jsonPrimitive.content)

        val me = get("/me", login.str("token")).expect(HttpStatusCode.OK)
        assertEquals("admin@example.com", me.str("email"))
        // The first account of an installation is its admin.
        assertTrue(me.data.jsonObject["isAdmin"]!!.jsonPrimitive.boolean)

        // The edit sends two fields. The reads that follow use the token from registration, so the
        // change is seen through a different credential than the login one.
        patch("/me", ada.token, """{"displayName":"Ada L.","avatarEmoji":"🦊"}""").expect(HttpStatusCode.OK)
        val after = get("/me", ada.token)
        assertEquals("Ada L.", after.str("displayName"))
        assertEquals("🦊", after.str("avatarEmoji"))
    }

    @Test
    fun `registration and login refuse bad input`() = serve {
        // Seven characters is one short of the minimum.
        post("/register", body = """{"email":"bob@example.com","password":"1234567","displayName":"Bob"}""")
            .expect(HttpStatusCode.BadRequest, "INVALID_INPUT")
        // This email was already taken by the base class setup, so the call is a conflict even
        // though the password is valid.
        post("/register", body = """{"email":"admin@example.com","password":"password-2","displayName":"Other"}""")
            .expect(HttpStatusCode.Conflict, "EMAIL_EXISTS")
        // Eight characters is accepted, so the boundary lies between this call and the one above.
        // Only the first account is admin, so this one reports false.
        val bob = post("/register", body = """{"email":"bob@example.com","password":"12345678","displayName":"Bob"}""")
            .expect(HttpStatusCode.Created)
        assertFalse(bob.data.jsonObject["isAdmin"]!!.jsonPrimitive.boolean)

        // A wrong password and an unknown email get the same answer.
        post("/login", body = """{"email":"admin@example.com","password":"wrong-pass"}""")
            .expect(HttpStatusCode.Unauthorized)
        post("/login", body = """{"email":"nobody@example.com","password":"password-1"}""")
            .expect(HttpStatusCode.Unauthorized)
    }

    @Test
    fun `a user changes his password by giving the current one`() = serve {
        // register uses the default password, which is the current password the three calls below
        // give.
        val cy = register("cy@example.com")
        post("/me/password", cy.token, """{"currentPassword":"wrong-pass","newPassword":"password-2"}""")
            .expect(HttpStatusCode.Unauthorized)
        post("/me/password", cy.token, """{"currentPassword":"password-1","newPassword":"short"}""")
            .expect(HttpStatusCode.BadRequest, "INVALID_INPUT")
        // Only a call with the right current password and a long enough new one succeeds. After
        // it, the old password no longer logs in and the new one does.
        post("/me/password", cy.token, """{"currentPassword":"password-1","newPassword":"password-2"}""").expect(HttpStatusCode.OK)
        post("/login", body = """{"email":"cy@example.com","password":"password-1"}""").expect(HttpStatusCode.Unauthorized)
        post("/login", body = """{"email":"cy@example.com","password":"password-2"}""").expect(HttpStatusCode.OK)
    }

    @Test
    fun `the profile needs at least one field`() = serve {
        // An empty object has no field to change, so it is refused as invalid input rather than
        // treated as a no-op.
        patch("/me", admin.token, "{}").expect(HttpStatusCode.BadRequest, "INVALID_INPUT")
    }

    @Test
    fun `requests without a valid credential are refused with 401`() = serve {
        get("/me").expect(HttpStatusCode.Unauthorized)
        get("/me", "not-a-token").expect(HttpStatusCode.Unauthorized)
        // post sends an empty JSON object by default, so the 401 here comes from the missing token
        // alone.
        post("/sessions").expect(HttpStatusCode.Unauthorized)
        val pid = project(admin, "Keys")
        // The key is sent the same way as a JWT, as a bearer token.
        val key = apiKey(admin, pid)
        // The system LLM config takes a JWT only.
        get("/system/llm", key).expect(HttpStatusCode.Unauthorized)
        // The key id is taken from the first entry of the project's key list, which holds only the
        // key issued above. Deleting it revokes it, so the last call is refused.
        val keyId = get("/projects/$pid/api-keys", admin.token).list("keys")[0].jsonObject["id"]!!.jsonPrimitive.content
        delete("/api-keys/$keyId", admin.token).expect(HttpStatusCode.OK)
        get("/me", key).expect(HttpStatusCode.Unauthorized)
    }

    @Test
    fun `each user keeps a personal memory that others cannot touch`() = serve {
        val ada = register("mem-ada@example.com")
        val bob = register("mem-bob@example.com")
        // A user with nothing stored reads an empty content string rather than a 404.
        assertEquals("", get("/users/${ada.userId}/memory", ada.token).expect(HttpStatusCode.OK).str("content"))
        put("/users/${ada.userId}/memory", ada.token, """{"content":"likes tea"}""").expect(HttpStatusCode.OK)
        assertEquals("likes tea", get("/users/${ada.userId}/memory", ada.token).str("content"))

        get("/users/${ada.userId}/memory", bob.token).expect(HttpStatusCode.Forbidden)
        // Another user's token is forbidden for both reading and writing. A non-numeric user id is
        // refused as a bad parameter.
        put("/users/${ada.userId}/memory", bob.token, """{"content":"x"}""").expect(HttpStatusCode.Forbidden)
        get("/users/abc/memory", ada.token).expect(HttpStatusCode.BadRequest, "INVALID_PARAM")
    }

    @Test
    fun `a project memory is per member and closed to non-members`() = serve {
        val ada = register("pm-ada@example.com")
        val bob = register("pm-bob@example.com")
        // project makes this user the owner of a new project, so the user's token may read and
        // write its memory.
        val pid = project(ada)
        put("/projects/$pid/memory", ada.token, """{"content":"deploy on fridays"}""").expect(HttpStatusCode.OK)
        assertEquals("deploy on fridays", get("/projects/$pid/memory", ada.token).expect(HttpStatusCode.OK).str("content"))
        // The personal memory is a separate scope.
        assertEquals("", get("/users/${ada.userId}/memory", ada.token).str("content"))

        get("/projects/$pid/memory", bob.token).expect(HttpStatusCode.Forbidden)
        // The second user is not a member of the project, so both reading and writing its memory
        // are forbidden.
        put("/projects/$pid/memory", bob.token, """{"content":"x"}""").expect(HttpStatusCode.Forbidden)
    }
}
