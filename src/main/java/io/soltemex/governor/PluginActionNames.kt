package io.soltemex.governor

import io.soltemex.plugin.PluginAction

/**
 * Maps a PluginAction to its name.
 */

internal object PluginActionNames {

    fun actionName(action: PluginAction): String =
        action.name
}
