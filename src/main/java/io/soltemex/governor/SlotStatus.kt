package io.soltemex.governor

/**
 * SlotStatus — state of a task slot
 */
enum class SlotStatus {
    /**
     * TaskSlot defaults to this value, so every new slot starts here.
     */
    ACTIVE,
    SUSPENDED,
    COMPLETED
}
