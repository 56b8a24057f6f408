package io.soltemex.governor

/** Package name of a module specifier; scoped packages keep their `@scope/name` pair. */
object PackageNameOf {
    operator fun invoke(mod: String): String {
        val parts = mod.split("/")
        // "@scope/pkg/sub" gives "@scope/pkg"; "lodash/fp" gives "lodash"; a lone "@scope" stays.
        return if (parts[0].startsWith("@") && parts.size > 1) {
            parts[0] + "/" + parts[1]
        } else {
            parts[0]
        }
    }
}
