/*
 * Handles one chat message posted to a session: it checks ownership, the turn limit and the daily
 * request quota, and for each failed check it sends an error response and returns early. It then
 * parses the body and splits attachments into images and PDFs, which are decoded for vision, and
 * other files, whose text is extracted. A document block embedded in the message after a marker is
 * also lifted out. The extracted texts go into the session's document store, a summary of them is
 * prepended to the message, and the call is handed to ChatStreamRoutes.handleChat.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.execution.impl.LlmImage
import io.soltemex.governor.SessionDocStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.ChatRequest
import io.soltemex.server.dto.session.ImageData
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.quota.QuotaChecker
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.schedule.Telemetry
import io.soltemex.util.FileTextExtractor
import java.util.Base64
import kotlin.reflect.typeOf

suspend fun PipelineContext<Unit, ApplicationCall>.handle() {
    val call = context
    // The !! throws if no UserPrincipal is attached to the call.
    val user = call.principal<UserPrincipal>()!!

    // Get session ID
    val sessionId = call.parameters["id"]
        ?: throw IllegalArgumentException("Session ID required")

    // Check ownership
    if (!ServiceRegistry.sessionManager.isOwnedBy(user.userId, sessionId)) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Not session owner")))
        return
    }

    // Turn-based quota check
    val session = ServiceRegistry.sessionManager.findSession(sessionId)
        ?: throw NoSuchElementException("Session not found: $sessionId")
    // The turn limit is judged from how many entries the session history already holds.
    val turnLimit = CommunityLimits.checkTurnLimit(session.history.size)
    if (!turnLimit.allowed) {
        call.respond(HttpStatusCode(402, "Payment Required"), ApiResponse.error<Unit>(ApiError(turnLimit.code, turnLimit.message)))
        return
    }

    // Daily rate limit check
    val locale = call.request.headers["Accept-Language"]
    // A missing Accept-Language header counts as not Korean.
    val isKo = locale?.startsWith("ko") == true
    val rateCheck = QuotaChecker.checkDailyRequests(
        memberId = user.userId,
        projectId = user.projectId,
        store = ServiceRegistry.platformStore,
        audit = ServiceRegistry.auditLog,
        korean = isKo,
    )
    if (!rateCheck.allowed) {
        // When the checker supplies no error text, the same header test picks a Korean or English
        // fallback message.
        val msg = rateCheck.error
            ?: (if (call.request.headers["Accept-Language"]?.startsWith("ko") == true) "일일 요청 한도 초과" else "Daily request limit exceeded")
        call.respond(HttpStatusCode.TooManyRequests, ApiResponse.error<Unit>(ApiError("RATE_LIMIT_EXCEEDED", msg)))
        return
    }

    // Parse request
    val request = try {
        // A null body is turned into an exception, so it surfaces like any other parse failure as
        // the IllegalArgumentException below.
        call.receiveNullable<ChatRequest>() ?: throw CannotTransformContentToTypeException(typeOf<ChatRequest>())
    } catch (e: Exception) {
        throw IllegalArgumentException("Invalid chat request: ${e.message}")
    }

    // Separate images (for LLM vision) from documents (for text extraction)
    val allImages = request.images ?: emptyList()
    // The two filters are complements, so each attachment lands in exactly one list, and PDFs go
    // to vision rather than text extraction.
    val imageFiles = allImages.filter { it.mimeType.startsWith("image/") || it.mimeType == "application/pdf" }
    val docFiles = allImages.filter { !it.mimeType.startsWith("image/") && it.mimeType != "application/pdf" }

    // Convert image files to LlmImage for vision
    val llmImages = imageFiles.map { img ->
        LlmImage(
            data = java.util.Base64.getDecoder().decode(img.base64),
            mimeType = img.mimeType,
            fileName = img.fileName,
        )
    }

    // Extract text from non-image documents
    val extractedDocs = mutableListOf<Pair<String, String>>()  // fileName → text
    for ((index, doc) in docFiles.withIndex()) {
        val bytes = Base64.getDecoder().decode(doc.base64)
        // Unnamed documents get a 1-based name, so the third unnamed document becomes
        // "attachment-3." followed by the extension from mimeExtension.
        val fName = doc.fileName ?: "attachment-${index + 1}.${mimeExtension(doc.mimeType)}"
        // A failed extraction does not abort the request: the error note is stored as the
        // document's text and is still counted in the summary.
        val text = try {
            FileTextExtractor.extractTextFromBytes(bytes, fName)
        } catch (e: Exception) {
            "[추출 실패: ${e.message}]"
        }
        extractedDocs += fName to text
    }

    // Check if request already has a document inserted by the frontend
    var cleanedMessage = request.message
    val marker = "--- File: "
    val markerIdx = cleanedMessage.indexOf(marker)
    // Only the first marker is handled. For "Sum it --- File: a.txt --- hi [Original file path:
    // x]", the prefix is "Sum it", the name is "a.txt" and the content is "hi". If no " ---"
    // follows the name, the message stays unchanged.
    if (markerIdx >= 0) {
        val prefix = cleanedMessage.substring(0, markerIdx).trim()
        val afterMarker = cleanedMessage.substring(markerIdx + marker.length)
        val nameEnd = afterMarker.indexOf(" ---")
        if (nameEnd >= 0) {
            val fileName = afterMarker.substring(0, nameEnd).trim()
            // The 4 skips the length of " ---".
            var content = afterMarker.substring(nameEnd + 4).trim()  // skip " ---"
            // Strip trailing [Original file path: ...] if present
            val pathIdx = content.lastIndexOf("[Original file path:")
            // lastIndexOf cuts only from the final path note onward.
            if (pathIdx >= 0) content = content.substring(0, pathIdx).trim()
            if (content.isNotEmpty()) {
                extractedDocs += fileName to content
                println("[SESSION-DOC] 프론트엔드 삽입 문서 감지: '${fileName}' (${content.length}자)")
            }
            // Everything from the marker on is dropped from the message, even when the content was
            // empty and no document was added.
            cleanedMessage = prefix
        }
    }

    // Feed extracted documents to session document store
    if (extractedDocs.isNotEmpty()) {
        // The session is looked up again, and documents are stored only if it still exists. The
        // store is created once and attached, so later messages reuse it.
        val currentSession = ServiceRegistry.sessionManager.findSession(sessionId)
        if (currentSession != null) {
            // Ensure document store exists
            val documentStore = currentSession.documentStore
                ?: SessionDocStore().also { currentSession.documentStore = it }
            for ((fName, text) in extractedDocs) {
                documentStore.addDocument(text, fName)
            }
        }
    }

    // Prepend a summary of the attached documents to the message
    val docSummary = if (extractedDocs.isNotEmpty()) {
        // The summary language follows request.locale, not the Accept-Language header used above.
        val koLocale = request.locale?.startsWith("ko") == true
        val jaLocale = request.locale?.startsWith("ja") == true
        buildString {
            appendLine(
                if (koLocale) "📎 첨부 문서 ${extractedDocs.size}건:"
                else if (jaLocale) "📎 添付文書 ${extractedDocs.size}件:"
                else "📎 ${extractedDocs.size} attached document(s):"
            )
            for ((fName, text) in extractedDocs) {
                appendLine(
                    if (koLocale) "- $fName (${text.length}자)"
                    else if (jaLocale) "- $fName (${text.length}文字)"
                    else "- $fName (${text.length} chars)"
                )
            }
        }
    } else {
        ""
    }
    // The summary already ends in a newline, so the extra "\n" leaves a blank line. With one
    // document this gives "📎 1 attached document(s):\n- a.txt (2 chars)\n\nSum it".
    val chatRequest = request.copy(
        message = if (docSummary.isNotEmpty()) "$docSummary\n$cleanedMessage" else cleanedMessage
    )

    // For example, 0 becomes 1 and 50 becomes 20.
    val maxContinue = chatRequest.maxContinue.coerceIn(1, 20)

    // Telemetry: chat message event
    Telemetry.trackEvent("chat_message", mapOf(
        "sessionId" to sessionId,
        "hasAttachments" to extractedDocs.isNotEmpty(),
        "hasImages" to llmImages.isNotEmpty(),
    ))

    ChatStreamRoutes.handleChat(call, sessionId, user, chatRequest, llmImages, maxContinue)
}
