/*
 * Overwrites the description of a node of any kind with the patch's targetId. It returns a copy
 * for every kind, so it never gives null.
 */
package io.soltemex.hlw.patch

import io.soltemex.hlw.model.HlwNode

/** Node 스코프 — description 교체. */
internal class NodeTargetUpdate(
    private val patch: NodeTargetPatch,
) : (HlwNode) -> HlwNode? {
    /**
     * The targetId value lands in description. Each kind repeats copy because copy is generated
     * per data-class subtype.
     */
    override fun invoke(node: HlwNode): HlwNode? = when (node) {
        is HlwNode.Observe -> node.copy(description = patch.targetId)
        is HlwNode.Transform -> node.copy(description = patch.targetId)
        is HlwNode.Decide -> node.copy(description = patch.targetId)
        is HlwNode.Act -> node.copy(description = patch.targetId)
        is HlwNode.Repeat -> node.copy(description = patch.targetId)
        is HlwNode.SubWorkflow -> node.copy(description = patch.targetId)
        is HlwNode.Input -> node.copy(description = patch.targetId)
    }
}
