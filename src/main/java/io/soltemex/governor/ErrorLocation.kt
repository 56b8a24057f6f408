package io.soltemex.governor

/**
 * Error location information (file path, line number, symbol)
 */
data class ErrorLocation(
    val filePath: String?,      // Full or partial file path
    val lineNumber: Int?,        // Line number if available
    val symbolName: String?,     // Function/variable name if available
    val rawLine: String          // Original line containing location info
)
