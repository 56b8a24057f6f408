package io.soltemex.governor

/**
 * Holds no state; output is whatever CodeGenHelpers.findPackagePathMismatches returns for the same list.
 */
object PackagePathMismatchFinder : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.findPackagePathMismatches(sourceFiles)
}
