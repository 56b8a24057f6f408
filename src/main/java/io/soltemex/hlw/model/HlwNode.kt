package io.soltemex.hlw.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * HLW 노드 — 워크플로우 JSON의 `nodes[]` 항목 하나.
 *
 * JSON의 `"type"` ("observe", "transform", "decide", "act", "repeat", "subworkflow", "input")이
 * 하위 타입을 고른다. 공통 필드:
 * - input: 읽는 변수 이름 (쉼표로 여럿 가능), output: 결과를 담을 변수 이름
 * - onError: "retry:N then skip|decide|abort" | "skip" | "abort"
 * - notes: 사용자 메모
 */
@Serializable
sealed class HlwNode {
    abstract val id: String
    abstract val description: String
    abstract val input: String?
    abstract val output: String?
    abstract val onError: String?
    abstract val notes: String?

    /** 노드 종류 (직렬화되지 않음 — JSON에서는 "type" 판별자가 맡는다) */
    abstract val type: HlwNodeType

    /** 데이터 조회/읽기 — target: URL, 서비스 이름, 파일 경로 */
    @Serializable
    @SerialName("observe")
    data class Observe(
        override val id: String,
        override val description: String = "",
        val target: String? = null,
        override val input: String? = null,
        override val output: String? = null,
        override val onError: String? = null,
        override val notes: String? = null
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.OBSERVE
    }

    /**
     * 데이터 처리/변환 — [TransformEngine][io.soltemex.hlw.runner.TransformEngine]이 먼저, 못 하면 LLM.
     * value: SET 값, transform: description 대신 쓰는 변환 명령.
     */
    @Serializable
    @SerialName("transform")
    data class Transform(
        override val id: String,
        override val description: String = "",
        val hint: TransformHint? = null,
        override val input: String? = null,
        override val output: String? = null,
        val value: String? = null,
        val transform: String? = null,
        override val onError: String? = null,
        override val notes: String? = null
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.TRANSFORM
    }

    /**
     * 분기 — branches: 분기 키 → 이동할 노드 ID ("end"는 종료). 출력 변수 없음.
     * convergeAt: 분기들이 다시 만나는 노드 ID.
     */
    @Serializable
    @SerialName("decide")
    data class Decide(
        override val id: String,
        override val description: String = "",
        val branches: Map<String, String> = emptyMap(),
        override val input: String? = null,
        val convergeAt: String? = null,
        override val onError: String? = null,
        override val notes: String? = null
    ) : HlwNode() {
        override val output: String? get() = null
        override val type: HlwNodeType get() = HlwNodeType.DECIDE
    }

    /**
     * 외부에 영향을 주는 실행 — step: {"type": "API_CALL"|"FILE_WRITE"|"COMMAND"|..., "params": {...}}.
     * step이 없으면 LLM이 description으로 실행할 동작을 정한다.
     */
    @Serializable
    @SerialName("act")
    data class Act(
        override val id: String,
        override val description: String = "",
        val target: String? = null,
        override val input: String? = null,
        override val output: String? = null,
        val step: JsonObject? = null,
        override val onError: String? = null,
        override val notes: String? = null
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.ACT
    }

    /** 반복 — over 배열의 항목마다 body 실행, 항목은 변수 `as`에 담긴다. */
    @Serializable
    @SerialName("repeat")
    data class Repeat(
        override val id: String,
        override val description: String = "",
        val over: String? = null,
        @SerialName("as") val asVar: String? = null,
        val body: List<HlwNode> = emptyList(),
        override val input: String? = null,
        override val output: String? = null,
        override val onError: String? = null,
        override val notes: String? = null
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.REPEAT
    }

    /**
     * 다른 워크플로우 호출 — inputMapping: 이 워크플로우의 변수 → 하위 워크플로우의 입력 이름,
     * outputMapping: 하위 워크플로우의 변수 → 이 워크플로우의 변수 이름.
     */
    @Serializable
    @SerialName("subworkflow")
    data class SubWorkflow(
        override val id: String,
        override val description: String = "",
        val workflowRef: String = "",
        val inputMapping: Map<String, String> = emptyMap(),
        val outputMapping: Map<String, String> = emptyMap(),
        override val input: String? = null,
        override val output: String? = null,
        override val onError: String? = null,
        override val notes: String? = null
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.SUBWORKFLOW
    }

    /** 사용자 입력 폼 — fields의 값은 같은 이름의 변수로 들어온다. */
    @Serializable
    @SerialName("input")
    data class Input(
        override val id: String,
        override val description: String = "",
        val fields: List<InputField> = emptyList(),
        override val onError: String? = null,
        override val notes: String? = null
    ) : HlwNode() {
        override val input: String? get() = null
        override val output: String? get() = null
        override val type: HlwNodeType get() = HlwNodeType.INPUT
    }
}
