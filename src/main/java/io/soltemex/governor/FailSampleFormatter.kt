/*
 * Turns an execution entry into one indented failure bullet, with the command cut to 100
 * characters and a null exit code shown as n/a.
 */
package io.soltemex.governor

private val formatFailSample: (ExecutionEntry) -> String = { entry ->
    val cmd = entry.command.take(100)
    val exit = entry.exitCode ?: "n/a"
    "  - $cmd → FAIL (exit=$exit)"
}
