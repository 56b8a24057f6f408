/*
 * Holds one governor request; requestId defaults to a fresh random UUID string, other fields to
 * empty values.
 */
package io.soltemex.governor

import java.util.UUID

data class GovernorRequest(
    val requestId: String = UUID.randomUUID().toString(),
    val type: RequestType = RequestType.CUSTOM,
    val targetPath: String? = null,
    val content: String? = null,
    val intent: String? = null,
    val params: Map<String, String> = emptyMap()
)
