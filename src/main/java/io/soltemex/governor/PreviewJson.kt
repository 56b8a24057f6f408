package io.soltemex.governor

/** Build a minimal preview JSON holding only the last `/`-segment as path */
private fun buildPreviewJson(params: String): CharSequence =
    """{"path":"${params.substringAfterLast('/')}"}"""
