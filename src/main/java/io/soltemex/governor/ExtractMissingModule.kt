package io.soltemex.governor

/** Pulls the module name out of a TypeScript TS2307 "Cannot find module" message. */
object ExtractMissingModule {
    /**
     * Only single-quoted names match; the group allows a leading @ for scoped packages.
     */
    operator fun invoke(msg: String): String =
        keepText(msg, Regex("""TS2307.*Cannot find module '(@?[a-zA-Z0-9_./-]+)'"""))
}

/** 첫 매치의 1번 그룹, 매치가 없으면 빈 문자열 */
private fun keepText(text: String, regex: Regex): String = regex.find(text)?.groupValues?.get(1) ?: ""
