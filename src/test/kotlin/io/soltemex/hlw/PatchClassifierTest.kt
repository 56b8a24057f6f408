/*
 * Checks PatchClassifier in its two modes: classify maps a plain-language change request onto a
 * plan for a parsed blueprint using fixed rules, and parseResponse recovers a plan from a model's
 * free-text reply. The shared blueprint gives the rules something to point at: sign_in is an API
 * call whose params hold user and password, and poll, nested inside a repeat, is the only node
 * with a timeoutMs.
 */
package io.soltemex.hlw

import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.patch.PatchClassifier
import io.soltemex.hlw.patch.PatchPlan
import io.soltemex.hlw.patch.PatchTier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PatchClassifierTest {

    private val blueprint = HlwParser.parse("""
        {"id":"w","name":"n","nodes":[
          {"type":"observe","id":"o","description":"read","output":"rows"},
          {"type":"act","id":"sign_in","description":"log in",
           "step":{"type":"API_CALL","params":{"url":"http://h/api/session","user":"u","password":"p"}},"output":"tok"},
          {"type":"repeat","id":"r","description":"each","over":"rows","as":"row","body":[
            {"type":"act","id":"poll","description":"poll","step":{"type":"API_CALL","timeoutMs":5000,"params":{"url":"http://h/x"}}}]}
        ]}
    """.trimIndent())

    @Test
    fun `value-only requests are classified DIRECT by rule and other plans are read from the model reply`() {
        assertEquals(
            PatchPlan(PatchTier.DIRECT, listOf("poll"), "timeout 값 변경"),
            PatchClassifier.classify(blueprint, "타임아웃을 10초로 늘려줘")
        )
        // A credential word such as password makes the plan target sign_in, the node whose params
        // carry the credentials.
        assertEquals(listOf("sign_in"), PatchClassifier.classify(blueprint, "Change the login password")?.targetNodeIds)
        // Timeout wins over the credential words when a request names both.
        assertEquals(listOf("poll"), PatchClassifier.classify(blueprint, "login timeout is too short")?.targetNodeIds)
        // Adding a step matches no value-only rule, so classify returns null.
        assertNull(PatchClassifier.classify(blueprint, "add a step that mails the report"))

        // Other requests go to the model, whose plan is read from around its reply.
        val reply = "Here you go:\n```json\n" +
            """{"tier":"insert","targetNodeIds":["a",{"x":1},"b"],"afterNodeId":"a","reason":"needs {brace}"}""" +
            "\n```\nanything else?"
        // The plan is found inside the fence despite the text around it and the brace inside the
        // reason string; the lowercase tier still maps to INSERT, and the non-string entry in
        // targetNodeIds is dropped.
        assertEquals(PatchPlan(PatchTier.INSERT, listOf("a", "b"), "needs {brace}", "a"), PatchClassifier.parseResponse(reply))
        // A reply whose tier is DIRECT comes back as NODE, so DIRECT is not taken from the model.
        assertEquals(PatchTier.NODE, PatchClassifier.parseResponse("""{"tier":"DIRECT"}""")?.tier)
        // An unterminated object gives null rather than a partial plan.
        assertNull(PatchClassifier.parseResponse("""{"tier":"FULL","reason":"cut"""))
        assertNull(PatchClassifier.parseResponse("no plan here"))
    }
}
