/*
 * Checks two LLM config endpoints over HTTP: /system/llm, which only the admin may read or change,
 * and /platform/me/llm, which each user sets for himself. Both tests expect replies to report
 * hasApiKey in place of the key, so each searches the raw reply text for the key as well as
 * reading the parsed fields.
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

/** The system LLM config (admin, JWT only) and the per-user LLM config. */
class LlmConfigTest : ServerTest("soltemex_t_llm") {

    @Test
    fun `the admin sets the system LLM, its key is kept but never shown, and a later edit merges`() = serve {
        val bob = register("t1-bob@example.com")
        get("/system/llm", bob.token).expect(HttpStatusCode.Forbidden)
        // A plain user is refused the write as well as the read.
        put("/system/llm", bob.token, """{"llmProvider":"GEMINI"}""").expect(HttpStatusCode.Forbidden)

        systemLlmToStandIn(admin)
        // The body names only governorModel, so the provider, base URL and key flag checked below
        // must come from the config stored just before, which shows that an edit merges into it.
        val edited = put("/system/llm", admin.token, """{"governorModel":"gemini-2.5-pro"}""").expect(HttpStatusCode.OK)
        // The key is searched for in the raw text, so it would be caught under any field name, in
        // the edit reply as well as in the later read.
        assertFalse("standin-key" in edited.text)
        val cfg = get("/system/llm", admin.token).expect(HttpStatusCode.OK)
        assertFalse("standin-key" in cfg.text)
        assertTrue(cfg.data.jsonObject["hasApiKey"]!!.jsonPrimitive.boolean)
        assertEquals("GEMINI", cfg.str("llmProvider"))
        assertEquals(TestServer.llmBaseUrl, cfg.str("llmBaseUrl"))
        assertEquals("gemini-2.5-pro", cfg.str("governorModel"))
        // applyToAll is taken from each request, never merged.
        assertFalse(cfg.data.jsonObject["applyToAll"]!!.jsonPrimitive.boolean)
    }

    @Test
    fun `a user's LLM config keeps its key out of replies and lists the connected provider`() = serve {
        val ada = register("t2-ada@example.com")
        put("/platform/me/llm", ada.token, """{"llmProvider":"GEMINI","llmBaseUrl":"${TestServer.llmBaseUrl}",
            "apiKey":"standin-key","governorModel":"gemini-2.5-flash"}""").expect(HttpStatusCode.OK)
        val cfg = get("/platform/me/llm", ada.token).expect(HttpStatusCode.OK)
        assertFalse("standin-key" in cfg.text)
        assertTrue(cfg.data.jsonObject["hasApiKey"]!!.jsonPrimitive.boolean)
        // The generator model defaults to the governor model.
        assertEquals("gemini-2.5-flash", cfg.str("generatorModel"))
        // Exactly one entry is expected in connectedProviders, for the one provider configured
        // above.
        assertEquals(listOf("GEMINI"), cfg.list("connectedProviders").map { it.jsonObject["provider"]!!.jsonPrimitive.content })
    }
}
