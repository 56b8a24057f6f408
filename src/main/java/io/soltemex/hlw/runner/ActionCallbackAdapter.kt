package io.soltemex.hlw.runner

import io.soltemex.governor.StepEvent

/**
 * Forwards each [StepEvent] to the optional callback; does nothing when the callback is null.
 */
class ActionCallbackAdapter(
  private val callback: ((StepEvent) -> Unit)?
) : (StepEvent) -> Unit {

  /**
   * A null callback turns every event into a silent no-op.
   */
  override fun invoke(event: StepEvent) {
    callback?.invoke(event)
  }
}
