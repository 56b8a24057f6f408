/*
 * Exercises TransformEngine's extract, compute and merge operations, each of which reads a
 * Transform node's description and optional hint and takes its data from the HlwContext variables
 * named by the node's input. The helpers build that context from JSON text and a node whose input
 * and output default to in and out, so each case only states the description and the data. Results
 * are compared as parsed JsonElement values.
 */
package io.soltemex.hlw

import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.TransformHint
import io.soltemex.hlw.runner.TransformEngine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TransformEngineTest {

    private fun j(text: String): JsonElement = Json.parseToJsonElement(text)
    private fun ctx(vararg vars: Pair<String, String>) = HlwContext(variables = vars.associate { it.first to j(it.second) }.toMutableMap())
    private fun node(description: String, input: String? = "in", output: String? = "out", hint: TransformHint? = null) =
        HlwNode.Transform(id = "t", description = description, input = input, output = output, hint = hint)

    @Test
    fun `extract unwraps an http response body into its page content or token`() {
        // The body is a JSON string holding JSON text; extract parses it and returns only its
        // content array, dropping total.
        val page = ctx("in" to """{"method":"GET","statusCode":200,"body":"{\"content\":[{\"id\":1},{\"id\":2}],\"total\":2}"}""")
        assertEquals(j("""[{"id":1},{"id":2}]"""), TransformEngine.applyExtract(node("Get the page items"), page))

        val login = ctx("in" to """{"method":"POST","statusCode":200,"body":"{\"access_token\":\"abc\",\"expires\":3600}"}""")
        // Here the output is named authToken and the body holds access_token; the result is that
        // token string alone, not the whole body.
        assertEquals(JsonPrimitive("abc"), TransformEngine.applyExtract(node("Take what login returned", output = "authToken"), login))
    }

    @Test
    fun `compute aggregates into totals, sorts by a numeric field and lets a limit take precedence`() {
        val rows = ctx("in" to """[{"dept":"A","amount":10,"region":"x","flag":true},{"dept":"A","amount":20.5},{"dept":"B","amount":5}]""")
        // Grouping by dept: A sums 10 + 20.5 = 30.5 into totalAmount and keeps region from its
        // rows but not flag, and B totals 5; the original amount field is gone from both.
        assertEquals(
            j("""[{"dept":"A","region":"x","totalAmount":30.5},{"dept":"B","totalAmount":5}]"""),
            TransformEngine.applyCompute(node("aggregate by dept summing amount", hint = TransformHint.AGGREGATE), rows)
        )

        val scores = ctx("in" to """[{"n":"a","score":1},{"n":"b","score":3},{"n":"c","score":2}]""")
        fun names(desc: String) = TransformEngine.applyCompute(node(desc), scores)?.let { arr ->
            (arr as kotlinx.serialization.json.JsonArray).map { (it as kotlinx.serialization.json.JsonObject)["n"].toString().trim('"') }
        }
        // With no direction the sort is descending (scores 3, 2, 1); ascending reverses it to 1,
        // 2, 3.
        assertEquals(listOf("b", "c", "a"), names("sort by score"))
        assertEquals(listOf("a", "c", "b"), names("sort by score ascending"))
        // A named limit takes precedence over the sort: the first two rows in their original order
        // (a, b) come back, not the two highest scores.
        assertEquals(listOf("a", "b"), names("sort by score and take top 2"))
        // Sorting by a field no row has yields null instead of an unchanged list.
        assertNull(names("sort by rank"))
    }

    @Test
    fun `filter compares numbers and text loosely and can cross-reference another variable`() {
        val items = ctx("in" to """[{"status":"Open","n":"42"},{"status":"closed","n":50},{"n":7}]""")
        // Text comparison ignores case, so 'open' matches Open; the row without status is left
        // out.
        assertEquals(j("""[{"status":"Open","n":"42"}]"""), TransformEngine.applyCompute(node("filter rows where status = 'open'"), items))
        // n is compared as a number even when stored as the string "42", so 42 and 50 pass and 7
        // fails.
        assertEquals(j("""[{"status":"Open","n":"42"},{"status":"closed","n":50}]"""), TransformEngine.applyCompute(node("filter where n > 40"), items))

        val staff = ctx(
            "in" to """[{"name":"a","positionId":7},{"name":"b","positionId":"9"},{"name":"c","positionId":3}]""",
            "relevant" to """[{"id":7},{"id":"9"}]"""
        )
        // The braces name another variable: a row is kept when its positionId equals some id in
        // relevant, with 7 and "9" matching across number and string.
        assertEquals(
            j("""[{"name":"a","positionId":7},{"name":"b","positionId":"9"}]"""),
            TransformEngine.applyCompute(node("filter employees whose positionId exists in {relevant}", hint = TransformHint.FILTER), staff)
        )
    }

    @Test
    fun `merge concatenates named sources, tagging items with where they came from`() {
        val c = ctx("A" to """[{"x":1}]""", "B" to """{"items":[{"x":2},{"x":3,"source":"mine"}]}""")
        // The input lists A and an absent variable, yet B, named only in the description, is
        // merged too and the absent name adds nothing; B's object contributes its items array, and
        // an item that already has source keeps it.
        assertEquals(
            j("""[{"x":1,"source":"A"},{"x":2,"source":"B"},{"x":3,"source":"mine"}]"""),
            TransformEngine.applyMerge(node("merge A and B, tag each item with its source", input = "A, missing"), c)
        )
        // Without a request to tag, items are left as they are, and the result follows the input
        // order, B before A.
        assertEquals(j("""[{"x":2},{"x":3,"source":"mine"},{"x":1}]"""), TransformEngine.applyMerge(node("combine", input = "B, A"), c))
    }
}
