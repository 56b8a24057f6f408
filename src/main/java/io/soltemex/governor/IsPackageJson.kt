/*
 * True when a source file's path ends with package.json, as a plain suffix check.
 */
package io.soltemex.governor

object IsPackageJson {
    operator fun invoke(file: SourceFile): Boolean =
        file.path.endsWith("package.json")
}
