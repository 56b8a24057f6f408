/*
 * Records a constructor's parameter count alongside its parameter names.
 */
package io.soltemex.governor

data class EntityCtorInfo(
    val paramCount: Int,
    val paramNames: List<String>
)
