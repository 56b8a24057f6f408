package io.soltemex.governor

/** Builds a `private val` constructor parameter whose type is the capitalized name. */
object PrivateValParamBuilder {
    /**
     * For example, "userRepository" gives ", private val userRepository: UserRepository". The
     * leading comma assumes a parameter before it.
     */
    operator fun invoke(name: String) = ", private val $name: ${name.replaceFirstChar { it.uppercase() }}"
}
