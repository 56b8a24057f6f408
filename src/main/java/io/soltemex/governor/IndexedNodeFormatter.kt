/*
 * Formats HLW nodes as numbered lines through a counter shared across calls, so numbering
 * continues from node to node. A repeat node with a body is followed by its body lines, indented
 * four more spaces.
 */
package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode
import kotlin.jvm.internal.Ref

class IndexedNodeFormatter(
    private val index: Ref.IntRef,
    private val governor: ConversationalGovernor,
    private val indent: String
) : (HlwNode) -> CharSequence {
    override fun invoke(node: HlwNode): CharSequence {
        return formatNode(node)
    }

    private fun formatNode(node: HlwNode): CharSequence {
        // Takes the current number and advances the counter before any body is numbered.
        val idx = index.element++
        val line = governor.formatSingleNode(node, idx, indent)
        // If this is a repeat with body, recursively format its body nodes
        return if (node is HlwNode.Repeat && node.body.isNotEmpty()) {
            val bodyLines = governor.formatNodeList(node.body, indent = "$indent    ", startIndex = index.element)
            // Body lines start at the advanced counter, which then skips the body's countNodes
            // total: a counter of 3 with countNodes 2 becomes 5.
            index.element += governor.countNodes(node.body)
            "$line\n$bodyLines"
        } else {
            line
        }
    }
}
