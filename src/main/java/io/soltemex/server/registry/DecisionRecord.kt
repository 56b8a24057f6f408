/*
 * Bundles one decision's spec input and DacsResult with its status, creation time and optional
 * blueprintId.
 */
package io.soltemex.server.registry

import io.soltemex.dacs.DacsResult
import io.soltemex.governor.Spec as SpecInput

/**
 * Equality and copy cover every field, including userApproved, which starts false unless passed.
 */
data class DecisionRecord(
    val decisionId: String,
    val specInput: SpecInput,
    val dacsResult: DacsResult,
    val blueprintId: String?,
    val status: String,
    val createdAt: String,
    val userApproved: Boolean = false  // 사용자 승인 여부
)
