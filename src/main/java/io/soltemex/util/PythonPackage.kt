package io.soltemex.util

import kotlinx.serialization.Serializable

/**
 * `pip list --format=json` 항목 1개.
 */
@Serializable
data class PythonPackage(
    val name: String,
    val version: String
)
