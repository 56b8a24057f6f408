/*
 * Holds a class name with a file path; equality compares both.
 */
package io.soltemex.governor

data class UdsImpl(val className: String, val filePath: String)
