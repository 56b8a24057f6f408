/*
 * Adds or overwrites one branch key on a Decide node and returns a copy. Any other node kind gives
 * null.
 */
package io.soltemex.hlw.patch

import io.soltemex.hlw.model.HlwNode

/** Decide 스코프 — 분기 키/값 추가·수정. */
internal class BranchEntryUpdate(
    private val entry: BranchEntry,
) : (HlwNode) -> HlwNode? {
    override fun invoke(node: HlwNode): HlwNode? {
        if (node !is HlwNode.Decide) return null
        // The map is copied, so the original node's branches stay unchanged.
        val mutableBranches = node.branches.toMutableMap()
        mutableBranches[entry.key] = entry.value
        return node.copy(branches = mutableBranches)
    }
}
