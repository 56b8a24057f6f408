package io.soltemex.governor

/**
 * Awaiting job for user INPUT from an HLW form.
 * Holds the workflow and the fields the user has to fill in.
 */
data class PendingHlwInput(
    /** Workflow JSON to run once the fields are filled in. */
    val workflowJson: String,
    /** Placeholder names the user must supply. */
    val fieldNames: List<String>,
    /** FormCard id; for client correlation. */
    val formCardId: String,
    /** Optional knowledge context. */
    val knowledgeContext: String? = null
)
