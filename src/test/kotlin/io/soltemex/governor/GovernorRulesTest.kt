package io.soltemex.governor

import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.governor.tools.ToolClassifier
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class GovernorRulesTest {

    private val resolver = ComplexityBasedIntentResolver(IntentResolverConfig())
    private val context = DraftContext(GeminiProvider())

    @Test
    fun `the rule-based resolver picks intent, path and complexity`() {
        val hello = resolver.resolve("thanks a lot!", context, emptyList())
        assertEquals(IntentType.CHAT to ResolvedIntent.Complexity.TRIVIAL, hello.intentType to hello.complexity)

        val review = resolver.resolve("src/main/App.kt 파일을 분석해줘", context, emptyList())
        assertEquals(Triple(IntentType.ANALYZE, Action.ANALYZE, "src/main/App.kt"), Triple(review.intentType, review.action, review.path))

        val chain = resolver.resolve("Build the project, then deploy it and then run the smoke tests", context, emptyList())
        assertEquals(Action.EXECUTE, chain.action)
        assertEquals(ResolvedIntent.Complexity.COMPLEX, chain.complexity)
        assertTrue(chain.needsPlan)

        val question = resolver.resolve("show me what changed", context, emptyList())
        assertEquals(IntentType.QUESTION to null, question.intentType to question.path)
        assertEquals(IntentType.ANALYZE, resolver.resolve("read README.md", context, emptyList()).intentType)

        val fix = resolver.resolve("fix README.md", context, emptyList())
        assertEquals(ResolvedIntent.Complexity.SIMPLE to false, fix.complexity to fix.needsPlan)
        val followUp = resolver.resolve("fix README.md", context,
            resolver.extractFromHistory(listOf(ConversationMessage(MessageRole.USER, "make a README"))))
        assertEquals(ResolvedIntent.Complexity.MODERATE to true, followUp.complexity to followUp.needsPlan)
    }

    @Test
    fun `bm25 ranks the chunk that shares rare terms first, matching Korean words with particles`() {
        val chunks = listOf(
            DocChunk("a.md", 0, "배송 정책과 반품 절차를 설명한다", 3),
            DocChunk("a.md", 1, "주문 목록 API 는 페이지 단위로 주문 을 돌려준다", 3),
            DocChunk("a.md", 2, "general notes about the system and the team", 3)
        )
        val ranked = Bm25Ranker.rankDocuments("주문을 조회하는 API", chunks)
        assertEquals(1, ranked.first().index)
        assertTrue(ranked.first().score > 0 && ranked.last().score == 0.0)
        assertEquals(listOf(0, 2), ranked.drop(1).map { it.index })
        assertTrue(Bm25Ranker.rankDocuments("x", emptyList()).isEmpty())
    }

    @Test
    fun `code fixes migrate old jwt and spring idioms in order and leave other files alone`() {
        val jwt = SourceFile("src/main/kotlin/JwtUtil.kt",
            "val sub = Jwts.parser().setSigningKey(secret).parseClaimsJws(token).body.subject\n")
        val config = SourceFile("src/main/kotlin/Cfg.kt",
            "import jakarta.annotation.Value\nimport org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter\n" +
                "class Cfg : WebSecurityConfigurerAdapter() {}\n")
        val plain = SourceFile("src/main/kotlin/Plain.kt", "class Plain\n")

        val (fixed, applied) = CodeFixer.fixAll(listOf(jwt, config, plain))
        assertEquals("val sub = Jwts.parser().verifyWith(secret).build().parseSignedClaims(token).payload.subject\n", fixed[0].content)
        assertEquals("import org.springframework.beans.factory.annotation.Value\nclass Cfg  {}\n", fixed[1].content)
        assertSame(plain, fixed[2])
        assertEquals(
            listOf("JJWT_SET_SIGNING_KEY", "JJWT_PARSE_CLAIMS_JWS", "JAKARTA_VALUE_IMPORT", "WEB_SECURITY_ADAPTER"),
            applied.map { it.fixId }
        )
        assertNull(applied.firstOrNull { it.path == plain.path })
    }

    @Test
    fun `destructive SQL needs approval every time even after db_query was approved, a read does not`() {
        fun needsApproval(sql: String): Boolean {
            val args = buildJsonObject { put("sql", JsonPrimitive(sql)) }
            return ToolClassifier.requiresApproval(ToolClassifier.classify("db_query", args), "db_query", setOf("db_query"))
        }
        for (sql in listOf("UPDATE users SET name = 'x'", "SELECT 1; DROP TABLE users", "/* cleanup */ DELETE FROM users",
                "-- tidy\ntruncate table users", "drop\n  table users")) {
            assertTrue(needsApproval(sql), sql)
        }
        assertEquals(false, needsApproval("SELECT name FROM users WHERE note = 'update'"))
    }
}
