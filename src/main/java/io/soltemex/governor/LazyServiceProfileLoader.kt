package io.soltemex.governor

// ============================================================================
// LazyServiceProfileLoader
// tool 실행 시 ServiceProfile 이 비어 있으면 지연 생성
// ============================================================================

private class LazyServiceProfileLoader(
    private val session: ConversationSession,
    private val governor: ConversationalGovernor
) : (String) -> Unit {
    override fun invoke(toolName: String) {
        // Builds only while handlers is empty; once filled, later calls skip this.
        if (session.state.handlers.isEmpty()) {
            val profiles = governor.buildServiceProfiles(session, toolName)
            // An empty result stores nothing, so the next call retries.
            if (profiles.isNotEmpty()) {
                println("[V3-SP-LAZY] Built ${profiles.size} ServiceProfiles from knowledge_read: ${profiles.map { "${it.key}=${it.value.baseUrl}" }}")
                session.state.handlers.putAll(profiles)
            }
        }
    }
}
