package io.soltemex.server

import io.ktor.http.HttpStatusCode
import io.soltemex.audit.AuditAction
import io.soltemex.audit.AuditRecord
import io.soltemex.server.registry.ServiceRegistry
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlin.test.Test

/** The daily request limit of a project policy, checked before each chat message. */
class QuotaTest : ServerTest("soltemex_t_quota") {

    @Test
    fun `a project's daily request limit stops chat through its API key`() = serve {
        val ada = register("ada@example.com")
        val pid = project(ada)
        put("/platform/projects/$pid/llm", ada.token, """{"llmProvider":"GEMINI"}""").expect(HttpStatusCode.OK)
        put("/projects/$pid/policy", ada.token, """{"maxRequestsPerDay":1}""").expect(HttpStatusCode.OK)
        val key = apiKey(ada, pid)
        val sid = post("/projects/$pid/sessions", key).expect(HttpStatusCode.Created).str("id")!!

        chat(key, sid, "hello").expect(HttpStatusCode.OK)
        chat(key, sid, "hello again").expect(HttpStatusCode.TooManyRequests, "RATE_LIMIT_EXCEEDED")
    }

    @Test
    fun `the daily limit counts the UTC day whatever the server's time zone`() = serve {
        val bea = register("bea@example.com")
        val pid = project(bea)
        put("/platform/projects/$pid/llm", bea.token, """{"llmProvider":"GEMINI"}""").expect(HttpStatusCode.OK)
        put("/projects/$pid/policy", bea.token, """{"maxRequestsPerDay":1}""").expect(HttpStatusCode.OK)
        val key = apiKey(bea, pid)
        val sid = post("/projects/$pid/sessions", key).expect(HttpStatusCode.Created).str("id")!!
        // One request of this project late yesterday (UTC), which today's count leaves out.
        val audit = ServiceRegistry.auditLog!!
        val todayUtc = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant()
        audit.record(AuditRecord(AuditAction.DIRECT_HLW_API, projectId = pid, timestamp = todayUtc.minusSeconds(3600)))
        audit.flush()

        // A server zone whose local date is not the UTC date right now: a day ahead from 10:00 UTC, else a day behind.
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(if (ZonedDateTime.now(ZoneOffset.UTC).hour >= 10) "GMT+14:00" else "GMT-12:00"))
        try {
            chat(key, sid, "hello").expect(HttpStatusCode.OK)
            chat(key, sid, "hello again").expect(HttpStatusCode.TooManyRequests, "RATE_LIMIT_EXCEEDED")
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
