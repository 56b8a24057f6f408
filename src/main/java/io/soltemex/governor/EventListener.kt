package io.soltemex.governor

/**
 * Receives progress events.
 */
interface EventListener {
    /**
     * Handles the event.
     */
    fun onEvent(event: ProgressEvent)
}
