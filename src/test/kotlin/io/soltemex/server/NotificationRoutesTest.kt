package io.soltemex.server

import io.ktor.http.HttpStatusCode
import io.soltemex.server.background.Notification
import io.soltemex.server.background.NotificationStore
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** GET /api/v2/notifications and /notifications/all. */
class NotificationRoutesTest : ServerTest("soltemex_t_notification_routes") {

    @Test
    fun `titles and messages with line breaks and tabs come back as valid JSON, unread and recent`() = serve {
        val ada = register("ada@example.com")
        val title = "Monitoring: line one\nline two\r\tend"
        val message = "Result:\r\n\tdone \"ok\" \\ \u0001"
        NotificationStore.save(Notification(userId = ada.userId.toString(), sessionId = null, type = "MONITORING_ALERT", title = title, message = message))

        for (path in listOf("/notifications", "/notifications/all")) {
            val reply = get(path, ada.token).expect(HttpStatusCode.OK)
            // JSON allows no raw control character in a string (the parser here would let one through).
            assertTrue(reply.text.none { it < ' ' }, reply.text)
            val item = reply.list("notifications").single().jsonObject
            assertEquals(title, item["title"]!!.jsonPrimitive.content, path)
            assertEquals(message, item["message"]!!.jsonPrimitive.content, path)
        }
    }
}
