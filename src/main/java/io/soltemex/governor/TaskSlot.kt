package io.soltemex.governor

/**
 * TaskSlot — a task with its own DraftSpec, TaskContext and status
 */
data class TaskSlot(
    val id: String,
    var label: String,
    var draftSpec: DraftSpec = DraftSpec.create(),
    val context: TaskContext = TaskContext(),
    var status: SlotStatus = SlotStatus.ACTIVE,
    val createdAt: Long = System.currentTimeMillis(),
)
