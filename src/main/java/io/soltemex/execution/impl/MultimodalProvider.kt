package io.soltemex.execution.impl

import io.soltemex.execution.MultimodalAction

/**
 * 멀티모달 AI 프로바이더 SPI 인터페이스
 *
 * 이미지, 문서, 음성 처리에 사용하는 Vision 프로바이더의 표준 계약.
 */
interface MultimodalProvider {

    /** 프로바이더 식별자 */
    val id: String

    /**
     * 이 액션을 지원하는가?
     *
     * @param action 멀티모달 액션 종류
     * @return 지원 여부
     */
    fun supports(action: MultimodalAction): Boolean

    /**
     * 이미지 분석 (ANALYZE_IMAGE)
     *
     * @param imageData 이미지 바이트 배열
     * @param mimeType MIME 타입
     * @param prompt 분석 프롬프트 (없으면 일반 분석)
     * @param timeoutMs 타임아웃
     * @return MultimodalResponse
     */
    @Throws(MultimodalException::class)
    fun analyzeImage(imageData: ByteArray, mimeType: String, prompt: String?, timeoutMs: Long): MultimodalResponse

    /**
     * 텍스트 추출 / OCR (EXTRACT_TEXT)
     *
     * @param imageData 이미지 또는 문서 바이트 배열
     * @param mimeType MIME 타입
     * @param timeoutMs 타임아웃
     * @return MultimodalResponse
     */
    @Throws(MultimodalException::class)
    fun extractText(imageData: ByteArray, mimeType: String, timeoutMs: Long): MultimodalResponse

    /**
     * 문서 파싱 (PARSE_DOCUMENT)
     *
     * @param documentData 문서 바이트 배열
     * @param mimeType MIME 타입
     * @param outputFormat 출력 포맷
     * @param timeoutMs 타임아웃
     * @return MultimodalResponse
     */
    @Throws(MultimodalException::class)
    fun parseDocument(documentData: ByteArray, mimeType: String, outputFormat: String, timeoutMs: Long): MultimodalResponse

    /**
     * 음성 전사 (TRANSCRIBE_AUDIO)
     *
     * @param audioData 음성 바이트 배열
     * @param mimeType MIME 타입
     * @param timeoutMs 타임아웃
     * @return MultimodalResponse
     */
    @Throws(MultimodalException::class)
    fun transcribeAudio(audioData: ByteArray, mimeType: String, timeoutMs: Long): MultimodalResponse

    /**
     * 이미지 Q&A (VISION_QA)
     *
     * @param imageData 이미지 바이트 배열
     * @param mimeType MIME 타입
     * @param question 질문
     * @param timeoutMs 타임아웃
     * @return MultimodalResponse
     */
    @Throws(MultimodalException::class)
    fun visionQA(imageData: ByteArray, mimeType: String, question: String, timeoutMs: Long): MultimodalResponse
}
