package io.soltemex.dacs

import io.soltemex.governor.Spec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DacsTest {

    private fun request(description: String, risk: RiskLevel, context: String? = null) =
        DACSRequest(spec = Spec("spec-1", "Nightly sync", description), context = context, riskLevel = risk)

    @Test
    fun `the risk-tiered evaluator decides by the rule-based panel, skipping read-only requests`() = runBlocking<Unit> {
        val evaluator = RiskTieredEvaluator.createDefault()
        val clean = evaluator.evaluate(request("Copy yesterday's orders to the report table", RiskLevel.CAUTION))
        assertEquals(Decision.YES, clean.consensus)
        assertEquals(3, clean.personaOpinions.size)

        val leaky = evaluator.evaluate(request("Connect with password: hunter22", RiskLevel.WARNING))
        assertEquals(Decision.NO, leaky.consensus)
        assertTrue(leaky.reason.startsWith("Rejected by REVIEWER"))
        assertEquals(RiskLevel.WARNING, leaky.riskLevel)

        val drop = evaluator.evaluate(request("Clean up", RiskLevel.CRITICAL, context = "DROP TABLE orders"))
        assertEquals(Decision.REVISION, drop.consensus)
        assertTrue(drop.requiresUserReason)

        val info = evaluator.evaluate(request("password: hunter22", RiskLevel.INFO))
        assertEquals(Decision.YES, info.consensus)
        assertTrue(info.personaOpinions.isEmpty())
    }

    @Test
    fun `tool risk is refined by its arguments and escalated by sensitive user words`() {
        fun risk(tool: String, input: String, text: String? = null) =
            RiskAssessor.assess(tool, Json.parseToJsonElement(input).jsonObject, text)
        assertEquals(RiskLevel.INFO, risk("file_read", "{}"))
        assertEquals(RiskLevel.INFO, risk("http_request", """{"url":"https://shop/api/orders"}"""))
        assertEquals(RiskLevel.CRITICAL, risk("http_request", """{"method":"post","url":"https://shop/api/Payments/1"}"""))
        assertEquals(RiskLevel.WARNING, risk("http_request", """{"method":"DELETE","url":"https://shop/api/users/1"}"""))
        assertEquals(RiskLevel.CRITICAL, risk("http_request", """{"method":"DELETE","url":"https://shop/api/users/1"}""", "회원 삭제해줘"))
        assertEquals(RiskLevel.CAUTION, risk("file_write", "{}", "delete it"))
        assertEquals(RiskLevel.CRITICAL, risk("git_command", """{"subcommand":"push --force origin main"}"""))
        assertEquals(RiskLevel.WARNING, risk("git_command", """{"subcommand":"push origin main"}"""))
        assertEquals(RiskLevel.CRITICAL, risk("git_command", """{"subcommand":"branch -D feature"}"""))
        assertEquals(RiskLevel.CRITICAL, risk("db_query", """{"sql":"UPDATE t SET a = 1"}"""))
        assertEquals(RiskLevel.CAUTION, risk("db_query", """{"sql":"update t set a = 1 where id = 2"}"""))
        assertEquals(RiskLevel.WARNING, risk("shell_run", """{"command":"rm -rf build"}"""))
        assertEquals(RiskLevel.CAUTION, risk("shell_run", """{"command":"rm a.txt"}"""))
        assertEquals(RiskLevel.WARNING, risk("plugin_mailer", "{}"))
    }
}
