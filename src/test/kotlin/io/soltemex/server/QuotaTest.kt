/*
 * Checks that a project policy with a daily limit of one lets a first chat through the project's
 * API key pass and refuses the second with 429.
 */
package io.soltemex.server

import io.ktor.http.HttpStatusCode
import kotlin.test.Test

/** The daily request limit of a project policy, checked before each chat message. */
class QuotaTest : ServerTest("soltemex_t_quota") {

    @Test
    fun `a project's daily request limit stops chat through its API key`() = serve {
        val ada = register("ada@example.com")
        val pid = project(ada)
        // The LLM config comes first because it is what stores the policy that the limit edit
        // below needs.
        put("/platform/projects/$pid/llm", ada.token, """{"llmProvider":"GEMINI"}""").expect(HttpStatusCode.OK)
        put("/projects/$pid/policy", ada.token, """{"maxRequestsPerDay":1}""").expect(HttpStatusCode.OK)
        val key = apiKey(ada, pid)
        val sid = post("/projects/$pid/sessions", key).expect(HttpStatusCode.Created).str("id")!!

        chat(key, sid, "hello").expect(HttpStatusCode.OK)
        chat(key, sid, "hello again").expect(HttpStatusCode.TooManyRequests, "RATE_LIMIT_EXCEEDED")
    }
}
