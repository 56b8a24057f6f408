package io.soltemex.sandbox

import io.soltemex.gate.Gate
import io.soltemex.gate.GateContext
import io.soltemex.gate.GateDecision
import java.nio.file.Path

/**
 * SandboxPathGate
 *
 * 샌드박스 경로 강제 Gate.
 *
 * Evaluates:
 *   - sandbox_root: 샌드박스 루트
 *   - target_path: 접근 대상 경로
 *
 * Deny if: target_path가 sandbox_root 밖의 경로
 */
class SandboxPathGate(
    override val gateId: String = "gate-sandbox-path",
    private val sandboxManager: SandboxManager = SandboxManager.instance
) : Gate {

    override val displayName: String = "Sandbox Path Gate"

    override fun evaluate(context: GateContext): GateDecision {
        val sandboxRoot = context.attributes["sandbox_root"] as? String
            ?: return GateDecision.Allow(gateId) // 설정 없으면 통과
        val targetPath = context.attributes["target_path"] as? String
            ?: return GateDecision.Allow(gateId) // 경로 없으면 통과
        val userId = context.attributes["user_id"] as? String

        val root = Path.of(sandboxRoot)
        val target = Path.of(targetPath)

        val allowed = sandboxManager.isPathAllowed(root, target, userId)

        return if (allowed) {
            GateDecision.Allow(gateId)
        } else {
            GateDecision.Deny(gateId, "OUTSIDE_SANDBOX")
        }
    }
}
