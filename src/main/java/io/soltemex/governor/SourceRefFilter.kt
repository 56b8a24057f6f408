package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Keeps stack-trace matches whose captured frame belongs to the governor's root marker or to io.soltemex.
 */
internal class SourceRefFilter(private val governor: ConversationalGovernor) {
    /**
     * Group 1 must hold the frame text; a plain substring match on either marker is enough.
     */
    fun isSourceRef(m: MatchResult): Boolean {
        val p = m.groupValues[1]
        return p.contains(governor.rootMarker()) || p.contains("io.soltemex")
    }
}
