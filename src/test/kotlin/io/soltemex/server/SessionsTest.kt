package io.soltemex.server

import io.ktor.http.HttpStatusCode
import io.soltemex.execution.impl.SimpleConnectionProvider
import io.soltemex.platform.store.MessageRecord
import io.soltemex.platform.store.SessionRecord
import io.soltemex.platform.store.SessionStore
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Chat sessions through /api/v2: create a session, chat with the LLM stand-in, read the history. */
class SessionsTest : ServerTest(DB) {

    // Two steps make it a planned request, which goes to the LLM; the braces keep the echoed
    // prompt from reading as a blueprint spec, so the reply comes back as it is.
    private val question = "Compare {red} with {blue}, then pick one"

    @Test
    fun `the server answers a chat message in a new session with the stand-in's reply`() = serve {
        systemLlmToStandIn(admin)
        val bob = register("t1-bob@example.com")
        val sid = session(bob.token)

        val reply = chat(bob.token, sid, question).expect(HttpStatusCode.OK)
        val final = reply.finalChatResponse()
        val message = final["message"]!!.jsonPrimitive.content
        assertTrue(message.startsWith("You asked:") && question in message, reply.text)

        val history = get("/sessions/$sid/history", bob.token).expect(HttpStatusCode.OK).list("messages")
        assertEquals(listOf("USER", "GOVERNOR"), history.map { it.jsonObject["role"]!!.jsonPrimitive.content })
        assertEquals(question, history[0].jsonObject["content"]!!.jsonPrimitive.content)
        assertEquals(message, history[1].jsonObject["content"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a user's own LLM config answers when no system config applies`() = serve {
        put("/system/llm", admin.token, """{"applyToAll":false}""").expect(HttpStatusCode.OK)
        val ada = register("t2-ada@example.com")
        put("/platform/me/llm", ada.token, """{"llmProvider":"GEMINI","llmBaseUrl":"${TestServer.llmBaseUrl}",
            "apiKey":"standin-key","governorModel":"gemini-2.5-flash"}""").expect(HttpStatusCode.OK)
        val sid = session(ada.token)
        val message = chat(ada.token, sid, question).expect(HttpStatusCode.OK).finalChatResponse()["message"]!!.jsonPrimitive.content
        assertTrue(message.startsWith("You asked:"), message)
    }

    @Test
    fun `only the owner may chat in a session or read its history`() = serve {
        val ada = register("t3-ada@example.com")
        val bob = register("t3-bob@example.com")
        val sid = session(ada.token)
        chat(bob.token, sid, "hello").expect(HttpStatusCode.Forbidden)
        get("/sessions/$sid/history", bob.token).expect(HttpStatusCode.Forbidden)
        chat(ada.token, "no-such-session", "hello").expect(HttpStatusCode.Forbidden)
    }

    @Test
    fun `the history masks a password given in the conversation`() = serve {
        val ada = register("t4-ada@example.com")
        val sid = session(ada.token)
        chat(ada.token, sid, "hello, my password hunter22 is set").expect(HttpStatusCode.OK)
        val history = get("/sessions/$sid/history", ada.token).expect(HttpStatusCode.OK)
        assertTrue(history.list("messages").isNotEmpty())
        assertFalse("hunter22" in history.text, history.text)
    }

    @Test
    fun `project sessions are made by the owner and listed per project`() = serve {
        val ada = register("t5-ada@example.com")
        val bob = register("t5-bob@example.com")
        val pid = project(ada)
        val other = project(ada, "Other")
        val created = post("/projects/$pid/sessions", ada.token).expect(HttpStatusCode.Created).str("id")
        // A session opened without a project lands in the user's default (first) project.
        val plain = session(ada.token)

        val listed = get("/projects/$pid/sessions", ada.token).expect(HttpStatusCode.OK).list("sessions")
        assertEquals(setOf(created, plain), listed.map { it.jsonObject["id"]!!.jsonPrimitive.content }.toSet())
        assertEquals(0, get("/projects/$other/sessions", ada.token).list("sessions").size)

        post("/projects/$pid/sessions", bob.token).expect(HttpStatusCode.Forbidden)
        get("/projects/$pid/sessions", bob.token).expect(HttpStatusCode.Forbidden)
        // An API key works only for the project it was issued for.
        val key = apiKey(ada, pid)
        post("/projects/$pid/sessions", key).expect(HttpStatusCode.Created)
        get("/projects/$other/sessions", key).expect(HttpStatusCode.Forbidden)
    }

    @Test
    fun `saving a stored session again keeps its messages`() {
        val store = SessionStore(SimpleConnectionProvider("jdbc:mysql://127.0.0.1:3306/$DB", "root", null))
        val record = SessionRecord("t6-session", "t6-user", null, "chat", "user", createdAt = 1, lastActiveAt = 1)
        store.saveSession(record)
        store.saveSessionMessages(record.sessionId, listOf(MessageRecord("USER", "hello", 2)))
        store.saveSession(record.copy(title = "renamed", lastActiveAt = 3))
        assertEquals(listOf("hello"), store.listSessionMessages(record.sessionId).map { it.content })
        assertEquals("renamed", store.listSessionsByUser("t6-user").single().title)
    }

    private companion object {
        const val DB = "soltemex_t_sessions"
    }
}
