package io.soltemex.hlw.runner

/** Maps any string to a "---" separator */
internal object DashSeparator : (String) -> CharSequence {
    /**
     * The argument is ignored, so every element becomes "---".
     */
    override fun invoke(it: String): CharSequence = "---"
}
