/*
 * Declares an empty class with no fields, constructor parameters or methods.
 */
package io.soltemex.governor

class Placeholder
