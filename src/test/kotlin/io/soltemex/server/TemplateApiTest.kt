/*
 * Tests the template routes with a small Word document built in memory with Apache POI, whose
 * single paragraph holds two placeholders. upload sends that document, or no file, as multipart
 * form data together with any extra fields, and the first test then checks the stored template
 * through listing, lookup under personal/word, download and delete. The second test checks how
 * uploads are refused. The init block points the template directory system property at a new
 * temporary directory each time the class is instantiated.
 */
package io.soltemex.server

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.refusal
import io.soltemex.server.TestServer.signUp
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

/** Document templates through /api/v2/templates: multipart upload, list, find, download, delete. */
class TemplateApiTest {

    private val db = "soltemex_t_templates"

    init {
        // Read once, when the template store is first built in this JVM.
        System.setProperty("SOLTEMEX_TEMPLATE_DIR", Files.createTempDirectory("soltemex-templates").toString())
    }

    /**
     * The same bytes are uploaded and later compared with the download.
     */
    private val letter: ByteArray = XWPFDocument().use { doc ->
        doc.createParagraph().createRun().setText("Dear {{ customer }}, order {{order_no}} has shipped.")
        // The document is written into the stream inside use, so the bytes are taken before the
        // document is closed.
        ByteArrayOutputStream().also { doc.write(it) }.toByteArray()
    }

    private suspend fun ApplicationTestBuilder.upload(
        token: String, fileName: String?, fields: Map<String, String> = emptyMap()
    ): HttpResponse = client.submitFormWithBinaryData("/api/v2/templates", formData {
        // Extra fields are appended ahead of the file part.
        fields.forEach { (k, v) -> append(k, v) }
        // A null name leaves the file part out, which the NO_FILE case relies on.
        if (fileName != null) append("file", letter, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"") })
    }) { bearerAuth(token) }

    @Test
    fun `a template is uploaded with its placeholders, listed, found, downloaded and deleted`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        // A random suffix makes the name unique, so the count check below can expect exactly one
        // match.
        val name = "letter-" + UUID.randomUUID().toString().take(8)

        val res = upload(admin, "$name.docx", mapOf("description" to "shipping letter"))
        assertEquals(HttpStatusCode.Created, res.status)
        val dto = dataOf(res).jsonObject
        // The stored name is the file name without its .docx extension, and the plugin chosen for
        // that extension is word.
        assertEquals(name, dto["name"]!!.jsonPrimitive.content)
        assertEquals("word", dto["plugin"]!!.jsonPrimitive.content)
        assertEquals(listOf("customer", "order_no"), dto["variables"]!!.jsonArray.map { it.jsonPrimitive.content })

        val listed = dataOf(client.api(HttpMethod.Get, "/api/v2/templates", admin)).jsonArray
        assertEquals(1, listed.count { it.jsonObject["name"]!!.jsonPrimitive.content == name })
        // No visibility field was sent, and the template is looked up under personal.
        val found = dataOf(client.api(HttpMethod.Get, "/api/v2/templates/personal/word/$name", admin)).jsonObject
        assertEquals("shipping letter", found["description"]!!.jsonPrimitive.content)
        // The download must return the uploaded bytes unchanged.
        assertContentEquals(letter, client.api(HttpMethod.Get, "/api/v2/templates/personal/word/$name/file", admin).readBytes())

        // Delete answers 204 with no body, and a later lookup answers 404.
        assertEquals(HttpStatusCode.NoContent, client.api(HttpMethod.Delete, "/api/v2/templates/personal/word/$name", admin).status)
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Get, "/api/v2/templates/personal/word/$name", admin)))
    }

    @Test
    fun `an upload is refused without a file, for an unknown type, or for a visibility the caller may not use`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        // The first account signed up is not used; every upload below is made by the second.
        signUp(client, "ada@example.com")
        val (member, _) = signUp(client, "bob@example.com")

        // The missing file is reported although the visibility field is valid.
        assertEquals("400 NO_FILE", refusal(upload(member, null, mapOf("visibility" to "personal"))))
        // A .txt file matches no template plugin.
        assertEquals("400 UNKNOWN_PLUGIN", refusal(upload(member, "notes.txt")))
        // An unknown visibility is a 400, while org without admin rights and project without a
        // project id are both refused with 403.
        assertEquals("400 INVALID_VISIBILITY", refusal(upload(member, "a.docx", mapOf("visibility" to "galaxy"))))
        assertEquals("403 ADMIN_REQUIRED", refusal(upload(member, "a.docx", mapOf("visibility" to "org"))))
        assertEquals("403 MISSING_PROJECT_ID", refusal(upload(member, "a.docx", mapOf("visibility" to "project"))))
    }
}
