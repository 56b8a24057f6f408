/*
 * Maps the nullable userApproved flag of a GateContext to a GateDecision stamped with this gate's
 * id. Only true allows, while false and null each deny with their own code.
 */
package io.soltemex.gate

/**
 * UserApprovalGate — 사용자 승인 Gate
 *
 * userApproved=true일 때만 허용
 */
class UserApprovalGate(
    override val gateId: String = "gate-user-approval"
) : Gate {

    override val displayName: String = "User Approval Gate"

    override fun evaluate(context: GateContext): GateDecision {
        return when (context.userApproved) {
            true -> GateDecision.Allow(gateId = gateId)
            false -> GateDecision.Deny(
                gateId = gateId,
                code = "NOT_APPROVED"
            )
            // A missing approval is denied rather than allowed, under a code separate from an
            // explicit refusal.
            null -> GateDecision.Deny(
                gateId = gateId,
                code = "NO_APPROVAL_INFO"
            )
        }
    }

    companion object {
        /**
         * Uses the default gateId, so a gate with another id needs its own instance.
         */
        private val defaultInstance = UserApprovalGate()

        /** 싱글톤 인스턴스 */
        fun getInstance(): UserApprovalGate = defaultInstance
    }
}
