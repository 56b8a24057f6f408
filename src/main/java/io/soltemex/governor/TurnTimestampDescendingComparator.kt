package io.soltemex.governor

/**
 * context.turns의 마지막 턴 timestamp를 기준으로 최신 항목이 먼저 오도록 비교한다.
 * 턴이 없으면 timestamp가 0으로 간주된다.
 */
private class TurnTimestampDescendingComparator : Comparator<TaskSlot> {
    /**
     * Passing o2 before o1 puts the newest first; slots without turns compare as timestamp 0.
     */
    override fun compare(o1: TaskSlot, o2: TaskSlot): Int =
        compareValues(o2.context.turns.lastOrNull()?.timestamp ?: 0L, o1.context.turns.lastOrNull()?.timestamp ?: 0L)
}
