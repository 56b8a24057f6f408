package io.soltemex.hlw

import io.soltemex.hlw.normalize.HlwNormalizer
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.parser.ParseResult
import io.soltemex.hlw.validation.DryRunValidator
import io.soltemex.hlw.model.HlwNode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HlwValidationTest {

    private fun wf(nodes: String, extra: String = "") = HlwParser.parse("""{"id":"w","name":"n"$extra,"nodes":[$nodes]}""")

    @Test
    fun `the structural validator reports each broken rule at its node path`() {
        val json = """
            {"id":"w","name":"n","nodes":[
              {"type":"act","id":"a","description":"call","output":"my-out","onError":"stop",
               "step":{"type":"api_call","params":{"method":"GET"}}},
              {"type":"decide","id":"d","description":"route","branches":{"yes":"ghost","no":"end"}},
              {"type":"input","id":"form","description":"ask","fields":[
                 {"name":"kind","type":"select"},{"name":"qty","type":"number","min":5,"max":1}]},
              {"type":"repeat","id":"r","description":"loop","over":"items","body":[
                 {"type":"observe","id":"a","description":"dup","onError":"ignore"}]}
            ]}
        """.trimIndent()
        val failure = assertIs<ParseResult.ValidationFailure>(HlwParser.parseAndValidate(json))
        assertEquals(
            setOf(
                "node.id",
                "nodes[0](a).output",
                "nodes[0](a).step.params.url",
                "nodes[1](d).branches.yes",
                "nodes[2](form).fields[0].options",
                "nodes[2](form).fields[1].min/max",
                "nodes[3](r).as",
                "nodes[3](r).body[0](a).onError"
            ),
            failure.issues.map { it.path }.toSet()
        )
    }

    @Test
    fun `a loop must read a list produced before it and feed its body from its scope`() {
        val result = DryRunValidator.validate(wf("""
            {"type":"repeat","id":"r","description":"each row","over":"rows","as":"row","body":[
               {"type":"act","id":"b1","description":"use","input":"missing_var"}]},
            {"type":"observe","id":"load","description":"load","output":"rows"}
        """))
        assertFalse(result.valid)
        assertNull(result.layers)
        assertEquals(setOf("nodes[0](r).over", "nodes[0](r).body[0](b1).input"), result.issues.map { it.path }.toSet())
    }

    @Test
    fun `a missing decide target blocks while backward targets and unproduced inputs only warn`() {
        val start = """{"type":"observe","id":"start","description":"begin","output":"s"}"""
        val t = """{"type":"transform","id":"t","description":"shape","input":"nobody","output":"z"}"""
        val bad = DryRunValidator.validate(wf("""$start,
            {"type":"decide","id":"d","description":"again?","input":"s","branches":{"again":"start","bad":"ghost"}},$t"""))
        assertFalse(bad.valid)
        assertEquals(listOf("nodes[1](d).branches.bad"), bad.issues.map { it.path })

        val ok = DryRunValidator.validate(wf("""$start,
            {"type":"decide","id":"d","description":"again?","input":"s","branches":{"again":"start","done":"end"}},$t"""))
        assertTrue(ok.valid)
        assertNotNull(ok.layers)
        assertTrue(ok.warnings.map { it.path }.containsAll(listOf("nodes[1](d).branches.again", "nodes[2](t).input")))
    }

    @Test
    fun `a reader between two writers of one name runs after the earlier writer`() {
        val result = DryRunValidator.validate(wf("""
            {"type":"observe","id":"first","description":"load","output":"x"},
            {"type":"transform","id":"read","description":"shape","input":"x","output":"y"},
            {"type":"observe","id":"again","description":"reload","output":"x"}
        """))
        assertEquals(listOf(0), result.layers!!.first())
    }

    @Test
    fun `the normalizer repairs references that match one pool variable and leaves ambiguous ones`() {
        val workflow = wf("""
            {"type":"observe","id":"s","description":"search","output":"search_records"},
            {"type":"observe","id":"u1","description":"u","output":"user"},
            {"type":"observe","id":"u2","description":"u","output":"users"},
            {"type":"transform","id":"t","description":"pick","input":"SearchResults","output":"picked"},
            {"type":"transform","id":"t2","description":"pick","input":"Users","output":"o2"},
            {"type":"repeat","id":"r","description":"each","over":"searchResults.items","as":"it","body":[
               {"type":"act","id":"b","description":"use","input":"Picked"}]}
        """)
        val result = HlwNormalizer.normalize(workflow)
        assertEquals(
            listOf(
                HlwNormalizer.Correction("t", "input", "SearchResults", "search_records"),
                HlwNormalizer.Correction("r", "over", "searchResults", "search_records"),
                HlwNormalizer.Correction("b", "input", "Picked", "picked")
            ),
            result.corrections
        )
        val nodes = result.workflow.nodes
        assertEquals("search_records", nodes[3].input)
        assertEquals("Users", nodes[4].input)
        val repeat = nodes[5] as HlwNode.Repeat
        assertEquals("search_records.items", repeat.over)
        assertEquals("picked", repeat.body.single().input)
    }
}
