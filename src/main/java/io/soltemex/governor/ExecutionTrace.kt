package io.soltemex.governor

/**
 * Execution Trace
 *
 * Sequential storage of executed actions.
 *
 * @param sessionId Session ID
 * @param maxEntries Maximum entries (FIFO)
 */
class ExecutionTrace(
    val sessionId: String,
    val intent: String? = null,
    val domain: String? = null,
    private val maxEntries: Int = 50
) {
    private val entries = mutableListOf<ExecutionTraceEntry>()

    /**
     * Add entry (FIFO)
     */
    fun addEntry(entry: ExecutionTraceEntry) {
        // Evicts the oldest entry before appending, so the list never exceeds maxEntries; with 50,
        // the 51st add drops the first. maxEntries must be at least 1, since removeAt(0) on an
        // empty list throws.
        if (entries.size >= maxEntries) {
            entries.removeAt(0)
        }
        entries.add(entry)
    }

    /**
     * Return a snapshot copy of entries.
     */
    fun getEntriesSnapshot(): List<ExecutionTraceEntry> {
        // Copies the list, so later adds or evictions don't show through to the caller.
        return entries.toList()
    }

    /**
     * Return only successful entries.
     */
    fun getSuccessfulEntries(): List<ExecutionTraceEntry> {
        return entries.filter { it.success }
    }

    /**
     * Whether empty
     */
    fun isEmpty(): Boolean = entries.isEmpty()

    /**
     * Number of entries
     */
    fun getEntryCount(): Int = entries.size

    /**
     * Return the most recent entry.
     */
    fun getLastEntry(): ExecutionTraceEntry? = entries.lastOrNull()

    /**
     * Remove all entries.
     */
    fun clear() {
        entries.clear()
    }

    val size: Int
        get() = entries.size
}
