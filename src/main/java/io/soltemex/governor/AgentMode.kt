package io.soltemex.governor

/**
 * AgentMode — processing mode of a turn
 */
enum class AgentMode {
    /**
     * Declaration order fixes ordinal values; reordering changes ordinal-based comparisons.
     */
    AGENT_LOOP,
    HLW
}
