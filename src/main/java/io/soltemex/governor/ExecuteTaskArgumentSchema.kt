/*
 * Describes one task argument as a JSON schema fragment. Invoking the object writes a string type
 * and a fixed description into the given builder, so it can be passed where a builder lambda is
 * expected.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

object ExecuteTaskArgumentSchema : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        configureTaskSchema(builder)
    }

    private fun configureTaskSchema(builder: JsonObjectBuilder) {
        builder.put("type", "string")
        builder.put(
            "description",
            "\uC2E4\uD589\uD560 \uC791\uC5C5\uC758 \uC124\uBA85 (\uC0AC\uC6A9\uC790 \uC6D0\uBB38 \uBA54\uC2DC\uC9C0 \uADF8\uB300\uB85C)"
        )
    }
}
