/*
 * Replaces the notes of a node of any kind with the patch's notes and returns a copy. Unlike the
 * Decide and Transform updates, this never returns null.
 */
package io.soltemex.hlw.patch

import io.soltemex.hlw.model.HlwNode

/** Notes 스코프 — notes 교체. */
internal class NodeNotesUpdate(
    private val patch: NodeNotesPatch,
) : (HlwNode) -> HlwNode? {
    /**
     * The when has no else branch, so every HlwNode kind must be listed here.
     */
    override fun invoke(node: HlwNode): HlwNode? = when (node) {
        is HlwNode.Observe -> node.copy(notes = patch.notes)
        is HlwNode.Transform -> node.copy(notes = patch.notes)
        is HlwNode.Decide -> node.copy(notes = patch.notes)
        is HlwNode.Act -> node.copy(notes = patch.notes)
        is HlwNode.Repeat -> node.copy(notes = patch.notes)
        is HlwNode.SubWorkflow -> node.copy(notes = patch.notes)
        is HlwNode.Input -> node.copy(notes = patch.notes)
    }
}
