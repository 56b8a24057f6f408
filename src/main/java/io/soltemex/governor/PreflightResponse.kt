package io.soltemex.governor

import java.net.http.HttpRequest
import java.net.http.HttpResponse

// Sends the preflight request and discards the response body.
private suspend fun sendPreflight(request: HttpRequest): HttpResponse<Void> =
    ConversationalGovernor.httpClient.send(request, HttpResponse.BodyHandlers.discarding())
