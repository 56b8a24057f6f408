/*
 * Swaps the transform command on a Transform node and returns a copy. Every other node kind gives
 * null.
 */
package io.soltemex.hlw.patch

import io.soltemex.hlw.model.HlwNode

/** Transform 스코프 — 변환 명령 교체. */
internal class TransformUpdate(
    private val patch: TransformPatch,
) : (HlwNode) -> HlwNode? {
    override fun invoke(node: HlwNode): HlwNode? {
        if (node !is HlwNode.Transform) return null
        return node.copy(transform = patch.transform)
    }
}
