package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * A single card containing form fields and actions.
 *
 * @property id Identifier for this form
 * @property title Form title
 * @property description Optional description or instructions
 * @property fields List of input fields
 * @property actions Available actions
 * @property layout Layout of the form, [FormLayout.INLINE] by default
 */
@Serializable
data class FormCard(
    val id: String,
    val title: String,
    val description: String? = null,
    val fields: List<FormField>,
    val actions: List<FormAction>,
    val layout: FormLayout = FormLayout.INLINE
)
