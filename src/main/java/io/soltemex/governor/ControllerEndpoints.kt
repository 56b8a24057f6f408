/*
 * Pairs one source file with a list of its endpoints.
 */
package io.soltemex.governor

data class ControllerEndpoints(val file: SourceFile, val endpoints: List<Endpoint>)
