/*
 * Returns each validation issue's message text unchanged.
 */
package io.soltemex.server.routes

import io.soltemex.hlw.validation.ValidationIssue

internal object ValidationMessageMapper {
    fun mapMessage(issue: ValidationIssue): String = issue.message
}
