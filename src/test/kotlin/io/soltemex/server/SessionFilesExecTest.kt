package io.soltemex.server

import io.ktor.http.HttpStatusCode
import io.soltemex.execution.impl.SimpleConnectionProvider
import io.soltemex.platform.store.JdbcPlatformStore
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Session sandbox: rename error replies, the exec timeout, stored mounts used after a restart. */
class SessionFilesExecTest : ServerTest(DB) {

    @Test
    fun `a refused rename is an error reply`() = serve {
        val ada = register("rn-ada@example.com")
        val reply = post("/sessions/${session(ada.token)}/files/rename", ada.token, """{"oldPath":"","newPath":"b.txt"}""")
            .expect(HttpStatusCode.BadRequest, "MISSING_PATH")
        assertFalse(reply.body["success"]!!.jsonPrimitive.boolean)
    }

    @Test
    fun `a folder is not copied into itself`() = serve {
        val ada = register("cp-ada@example.com")
        val sid = session(ada.token)
        post("/sessions/$sid/files/write", ada.token, """{"path":"src/a.txt","content":"x"}""").expect(HttpStatusCode.OK)
        post("/sessions/$sid/files/copy", ada.token, """{"oldPath":"src","newPath":"src/backup"}""")
            .expect(HttpStatusCode.BadRequest, "INVALID_DESTINATION")
        post("/sessions/$sid/files/copy", ada.token, """{"oldPath":"src","newPath":"backup"}""").expect(HttpStatusCode.Created)
        assertEquals("x", get("/sessions/$sid/files/read?path=backup/a.txt", ada.token).expect(HttpStatusCode.OK).str("content"))
    }

    @Test
    fun `exec stops a command when its timeout passes`() = serve {
        val ada = register("ex-ada@example.com")
        val started = System.currentTimeMillis()
        val reply = post("/sessions/${session(ada.token)}/exec", ada.token, """{"command":"sleep 30; echo late","timeout":1}""")
            .expect(HttpStatusCode.OK)
        assertTrue(reply.data.jsonObject["timedOut"]!!.jsonPrimitive.boolean)
        assertTrue(System.currentTimeMillis() - started < 10_000, "answered after ${System.currentTimeMillis() - started} ms")
    }

    @Test
    fun `a stored mount is used on first use without being created again`() = serve {
        val ada = register("mt-ada@example.com")
        val dir = Files.createTempDirectory("soltemex_t_mount")
        Files.writeString(dir.resolve("readme.txt"), "mounted text")
        // The mount is only in the store, as after a restart.
        val db = SimpleConnectionProvider("jdbc:mysql://127.0.0.1:3306/$DB", "root", null)
        val mountId = JdbcPlatformStore(db).createSandboxMount(ada.userId, dir.toString(), "docs").mountId
        db.close()

        val sid = session(ada.token)
        assertTrue(get("/sessions/$sid/files", ada.token).expect(HttpStatusCode.OK).list("files")
            .any { it.jsonObject["name"]!!.jsonPrimitive.content == "mounts" })
        assertEquals("mounted text", get("/sessions/$sid/files/read?path=mounts/$mountId/readme.txt", ada.token)
            .expect(HttpStatusCode.OK).str("content"))
    }

    @Test
    fun `a mount is changed and removed by its owner only`() = serve {
        val ada = register("own-ada@example.com")
        val bob = register("own-bob@example.com")
        val dir = Files.createTempDirectory("soltemex_t_mount")
        val id = post("/mounts", ada.token, """{"sourcePath":"$dir","label":"docs"}""").expect(HttpStatusCode.Created)
            .data.jsonObject["id"]!!.jsonPrimitive.long
        put("/mounts/$id", bob.token, """{"label":"taken"}""").expect(HttpStatusCode.NotFound, "NOT_FOUND")
        delete("/mounts/$id", bob.token).expect(HttpStatusCode.NotFound, "NOT_FOUND")
        assertEquals("docs", get("/mounts", ada.token).list().single().jsonObject["label"]!!.jsonPrimitive.content)
        put("/mounts/$id", ada.token, """{"label":"mine"}""").expect(HttpStatusCode.OK)
        delete("/mounts/$id", ada.token).expect(HttpStatusCode.OK)
    }

    private companion object {
        const val DB = "soltemex_t_session_files"
    }
}
