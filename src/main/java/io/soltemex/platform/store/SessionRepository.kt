package io.soltemex.platform.store

/**
 * Session persistence store.
 *
 * Manages session metadata and message history persistence.
 */
interface SessionRepository {

    // ===== Session CRUD =====

    /**
     * Save or update a session record.
     */
    fun saveSession(session: SessionRecord)

    /**
     * Update session title.
     */
    fun updateSessionTitle(sessionId: String, title: String)

    /**
     * Update session's lastActiveAt timestamp.
     */
    fun touchSession(sessionId: String, timestamp: Long)

    /**
     * Set last viewed timestamp.
     */
    fun setLastViewedAt(sessionId: String, timestamp: Long)

    /**
     * Delete session by sessionId.
     */
    fun deleteSession(sessionId: String)

    /**
     * List all sessions.
     */
    fun listSessions(): List<SessionRecord>

    /**
     * List sessions for a specific user.
     */
    fun listSessionsByUser(userId: String): List<SessionRecord>

    // ===== Message Persistence =====

    /**
     * Save all messages for a session.
     *
     * @param sessionId Session identifier
     * @param messages Complete list of messages to persist
     */
    fun saveSessionMessages(sessionId: String, messages: List<MessageRecord>)

    /**
     * Load all messages for a session.
     *
     * @return List of MessageRecords
     */
    fun listSessionMessages(sessionId: String): List<MessageRecord>

    /**
     * Save workflow state for a session.
     *
     * @param sessionId Session identifier
     * @param stateJson Serialized workflow state
     */
    fun updateSessionWorkflowState(sessionId: String, stateJson: String?)

    /**
     * Update session highlight color.
     *
     * @param sessionId Session identifier
     * @param color Highlight color key
     */
    fun updateSessionColor(sessionId: String, color: String?)
}
