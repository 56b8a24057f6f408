/*
 * Gives a ValidationIssue its message text through an extension function.
 */
package io.soltemex.server.routes

import io.soltemex.hlw.validation.ValidationIssue

object ValidationErrorFormatter {
    fun ValidationIssue.toMessage(): String = message
}
