package io.soltemex.governor

/**
 * Stateless marker type.
 */
class EmptyMarker
