package io.soltemex.blueprint

import kotlinx.serialization.Serializable

/**
 * Blueprint 실행 옵션과 설명.
 *
 * @property task 사람이 읽는 작업 설명
 */
@Serializable
data class BlueprintMetadata(
    val task: String? = null
)
