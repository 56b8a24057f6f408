package io.soltemex.governor

/** Extract the last `/`-segment from the first group of a match */
private fun extractLastSegment(match: MatchResult): String =
    match.groupValues[1].substringAfterLast('/')
