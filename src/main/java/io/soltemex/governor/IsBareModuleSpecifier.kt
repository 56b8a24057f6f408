package io.soltemex.governor

/** True for module specifiers that are neither relative nor absolute paths. */
object IsBareModuleSpecifier {
    /**
     * An empty string and drive-letter paths such as C:/x also count as bare.
     */
    operator fun invoke(module: String): Boolean =
        !module.startsWith(".") && !module.startsWith("/")
}
