/*
 * Runs the server tests against a database whose meta store is marked as desktop in the before
 * hook given to ServerTest, and expects the server to act as the community edition there. One test
 * runs into each cap, and the other reads the same limits back from the licence report.
 */
package io.soltemex.server

import io.ktor.http.HttpStatusCode
import io.soltemex.execution.impl.SimpleConnectionProvider
import io.soltemex.platform.crypto.MetaStore
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The community desktop edition (a desktop install without a licence key): its caps and their report. */
class QuotaCommunityTest : ServerTest(DB, before = {
    MetaStore(SimpleConnectionProvider("jdbc:mysql://127.0.0.1:3306/$DB", "root", null)).setDesktop(true)
}) {

    @Test
    fun `the community desktop edition caps projects, sessions and project LLM keys`() = serve {
        val ada = register("ada@example.com")
        val default = project(ada, "Default")
        project(ada, "Second") // the default project does not count
        // The default project plus one more is the cap, so the third is refused with 402
        // PROJECT_LIMIT.
        post("/projects", ada.token, """{"name":"Third"}""").expect(HttpStatusCode.PaymentRequired, "PROJECT_LIMIT")

        // Ten sessions are allowed, and the eleventh is refused.
        repeat(10) { session(ada.token) }
        post("/sessions", ada.token).expect(HttpStatusCode.PaymentRequired, "SESSION_LIMIT")
        // A project LLM config is refused as a pro feature, even on the default project.
        put("/platform/projects/$default/llm", ada.token, """{"llmProvider":"GEMINI"}""")
            .expect(HttpStatusCode.PaymentRequired, "PRO_FEATURE")
    }

    @Test
    fun `the licence status reports the community limits in use`() = serve {
        val bob = register("bob@example.com")
        session(bob.token)
        val status = get("/license", bob.token).expect(HttpStatusCode.OK)
        assertTrue(status.data.jsonObject["isCommunity"]!!.jsonPrimitive.boolean)
        assertEquals("COMMUNITY_DESKTOP", status.str("edition"))
        val sessions = status.data.jsonObject["limits"]!!.jsonObject["sessions"]!!.jsonObject
        // One session was opened above, so current is 1 against a max of 10, the same cap the
        // first test runs into.
        assertEquals(1, sessions["current"]!!.jsonPrimitive.int)
        assertEquals(10, sessions["max"]!!.jsonPrimitive.int)
    }

    private companion object {
        /**
         * The name is a constant in the companion because the before hook is passed in the
         * superclass call, where no property of this class exists yet.
         */
        const val DB = "soltemex_t_community"
    }
}
