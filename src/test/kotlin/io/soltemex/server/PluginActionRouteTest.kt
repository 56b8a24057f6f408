package io.soltemex.server

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals

/** The pline plugin action at the path the first commit registered, POST /api/v2/pline/plugin-action. */
class PluginActionRouteTest : ServerTest("soltemex_t_plugin_action") {

    @Test
    fun `a plugin action runs at pline plugin-action`() = serve {
        // ShoutPlugin is loaded from the test classpath at start
        val res = post("/pline/plugin-action", body = """{"pluginId":"shout","action":"shout","params":{"text":"ada"}}""")
            .expect(HttpStatusCode.OK)
        val data = res.body["data"]!!.jsonObject
        assertEquals("ADA", data["text"]!!.jsonPrimitive.content)
    }
}
