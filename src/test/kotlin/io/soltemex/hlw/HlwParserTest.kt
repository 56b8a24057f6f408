/*
 * Tests HlwParser on workflow JSON. It checks parsing into typed nodes, validation and layer
 * planning by DryRunValidator, and the rewriting of loose onError forms into one closed text form,
 * including inside repeat bodies. It also checks that inline script code is packed into script_b64
 * and that malformed or off-schema input yields a failure result rather than an exception.
 */
package io.soltemex.hlw

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.parser.ParseResult
import io.soltemex.hlw.store.ScriptPacker
import io.soltemex.hlw.validation.DryRunValidator
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HlwParserTest {

    /**
     * fetch produces orders, big filters them into big_orders, any branches on that list, and
     * notify repeats over it with a nested send step; region is declared as an input and used in
     * placeholders.
     */
    private val orderDigest = """
        {"id":"wf-orders","name":"Order digest","inputs":[{"name":"region"}],
         "nodes":[
          {"type":"act","id":"fetch","description":"Fetch orders for {region}",
           "step":{"type":"API_CALL","params":{"url":"http://shop.local/orders?region={region}"}},
           "output":"orders","onError":"retry:2 then skip"},
          {"type":"transform","id":"big","description":"filter where amount > 100","hint":"filter",
           "input":"orders","output":"big_orders"},
          {"type":"decide","id":"any","description":"Any big orders?","input":"big_orders",
           "branches":{"yes":"notify","no":"end"}},
          {"type":"repeat","id":"notify","description":"Notify each","over":"big_orders","as":"order",
           "body":[{"type":"act","id":"send","description":"Send mail for {order}","input":"order","output":"sent"}]}
         ]}
    """.trimIndent()

    @Test
    fun `a workflow is parsed, validated and planned into layers`() {
        val result = HlwParser.parseAndValidate(orderDigest)
        val workflow = assertIs<ParseResult.ParseSuccess>(result).workflow
        // Top-level nodes keep their order from the document, and the nested send does not appear
        // among them.
        assertEquals(listOf("fetch", "big", "any", "notify"), workflow.nodes.map { it.id })
        val repeat = assertIs<HlwNode.Repeat>(workflow.nodes[3])
        // The JSON key "as" lands in the asVar property.
        assertEquals("order", repeat.asVar)
        assertEquals("send", repeat.body.single().id)

        val dryRun = DryRunValidator.validate(workflow)
        assertTrue(dryRun.valid, dryRun.issues.toString())
        val layers = dryRun.layers!!
        // The layers hold each top-level node index exactly once, 0 to 3.
        assertEquals(listOf(0, 1, 2, 3), layers.flatten().sorted())
        val layerOf = { i: Int -> layers.indexOfFirst { i in it } }
        // A node that reads a variable sits in a later layer than the node that produces it:
        // fetch, then big, then any.
        assertTrue(layerOf(0) < layerOf(1) && layerOf(1) < layerOf(2))
    }

    @Test
    fun `onError objects and loose strings are rewritten to the closed form, nested bodies too`() {
        // Node a's description closes its quote before the brace, and the parser is expected to
        // repair it to "read {path}". The onError values come as an object, a padded mixed-case
        // string and shorthand objects.
        val json = """
            {"id":"w","name":"n","nodes":[
              {"type":"observe","id":"a","description":"read {path"}","output":"x",
               "onError":{"policy":"Retry","maxRetries":3,"fallback":"skip"}},
              {"type":"observe","id":"b","description":"d","output":"y","onError":"  Retry: 4 then SKIP "},
              {"type":"repeat","id":"r","description":"d","over":"x","as":"i","body":[
                {"type":"act","id":"c","description":"d","onError":{"skip":true}},
                {"type":"act","id":"e","description":"d","onError":{"retry":5}}]}
            ]}
        """.trimIndent()
        val wf = HlwParser.parse(json)
        // The object form with policy Retry, maxRetries 3 and fallback skip becomes "retry:3 then
        // skip".
        assertEquals("retry:3 then skip", wf.nodes[0].onError)
        assertEquals("read {path}", wf.nodes[0].description)
        // Spaces are trimmed and case is lowered, so "  Retry: 4 then SKIP " becomes "retry:4 then
        // skip".
        assertEquals("retry:4 then skip", wf.nodes[1].onError)
        val body = (wf.nodes[2] as HlwNode.Repeat).body
        // {"skip":true} becomes "skip" and {"retry":5} becomes "retry:5", even inside a repeat's
        // body.
        assertEquals(listOf("skip", "retry:5"), body.map { it.onError })
    }

    @Test
    fun `inline code is packed into script_b64 before decoding`() {
        val json = """
            {"id":"w","name":"n","nodes":[{"type":"act","id":"run","description":"run script",
             "step":{"type":"COMMAND","params":{"code":"print(\"hi {x}\")\nexit()"}}}]}
        """.trimIndent()
        // The script text sits under the code key of the step's params.
        val act = HlwParser.parse(json).nodes.single() as HlwNode.Act
        val params = act.step!!["params"]!!.jsonObject
        // The code key is gone, and unpacking script_b64 gives back the exact text, with its
        // quotes, braces and newline unchanged.
        assertNull(params["code"])
        assertEquals("print(\"hi {x}\")\nexit()", ScriptPacker.unpack(params["script_b64"]!!.jsonPrimitive.content))
        // The packed form is what is written back out.
        assertTrue(HlwParser.toJson(HlwParser.parse(json)).contains("script_b64"))
    }

    @Test
    fun `malformed or off-schema input is a parse failure, not an exception`() {
        // Truncated JSON is reported as ParseFailure.
        assertIs<ParseResult.ParseFailure>(HlwParser.parseAndValidate("""{"id":"w","name":"n","nodes":[{"type":"act",""""))
        // An onError object with nothing recognisable stays an object, which the schema rejects.
        val odd = """{"id":"w","name":"n","nodes":[{"type":"act","id":"a","description":"d","onError":{"when":"later"}}]}"""
        // An onError object the parser cannot read is left as an object, and the schema then
        // rejects it as a ParseFailure.
        assertIs<ParseResult.ParseFailure>(HlwParser.parseAndValidate(odd))
        // An unknown node type makes parseOrNull return null instead of throwing.
        assertNull(HlwParser.parseOrNull("""{"id":"w","name":"n","nodes":[{"type":"nosuch","id":"a"}]}"""))
    }
}
