package io.soltemex.governor

/**
 * Pure delegation to findEntitiesWithoutId; any behaviour change belongs in CodeGenHelpers, not here.
 */
object EntityWithoutIdFinder : (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>> {
    override fun invoke(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>>
        = CodeGenHelpers.findEntitiesWithoutId(sourceFiles)
}
