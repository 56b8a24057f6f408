/*
 * Turns a regex match into source lines that set a Spring Security authentication from a JWT's
 * username and role.
 */
package io.soltemex.governor

internal object BuildAuthSnippet : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        // Group 1 is the leading whitespace, which is copied onto every emitted line.
        val indent = match.groupValues[1]
        return "${indent}val username = jwtProvider.getUsername(token)\n" +
            "${indent}val role = jwtProvider.getRole(token)\n" +
            "${indent}val auth = UsernamePasswordAuthenticationToken(\n" +
            "$indent    username, null, listOf(SimpleGrantedAuthority(\"ROLE_\$role\"))\n" +
            "$indent)\n" +
            "${indent}SecurityContextHolder.getContext().authentication = auth"
    }
}
