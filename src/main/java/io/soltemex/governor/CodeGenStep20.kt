package io.soltemex.governor

/**
 * Holds no state; output is whatever CodeGenHelpers.findPackagePathMismatches returns for the same list.
 */
object CodeGenStep20 : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.findPackagePathMismatches(sourceFiles)
}
