/*
 * Wraps text in double quotes and backslash-escapes inner quotes, so a"b becomes "a\"b".
 */
package io.soltemex.server.routes

internal fun quote(s: String): String = "\"${s.replace("\"", "\\\"")}\""
