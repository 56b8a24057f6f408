/*
 * Records a class at a file path and the names it depends on.
 */
package io.soltemex.governor

data class ClassDep(val filePath: String, val className: String, val deps: List<String>)
