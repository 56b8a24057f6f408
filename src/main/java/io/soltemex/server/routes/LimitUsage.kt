/*
 * Holds a current count alongside its maximum, serializable with kotlinx.serialization.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class LimitUsage(
    val current: Int,
    val max: Int
)
