package io.soltemex.hlw.runner

/** [HlwRunner2]의 다른 이름. */
typealias HlwRunner = HlwRunner2
