/*
 * Stores a named, ordered list of steps with an optional description.
 */
package io.soltemex.governor

import java.time.Instant

/**
 * createdAt defaults to the moment of construction; copy() keeps the existing value.
 */
data class OperatorMacro(
    val name: String,
    val steps: List<Step>,
    val createdAt: Instant = Instant.now(),
    val description: String? = null
)
