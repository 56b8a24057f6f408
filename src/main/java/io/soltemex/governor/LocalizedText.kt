package io.soltemex.governor

/**
 * LocalizedText — Governor UI Text Localization
 *
 * Maps English UI text keys to localized strings.
 *
 * Fallback: returns the English key if no translation is found.
 */
object LocalizedText {

    /**
     * Localize a UI text key.
     *
     * @param key English text key (e.g. "Confirm", "Cancel")
     * @param lang Language tag (e.g. "ja", "zh-TW")
     * @return Localized string, or the key itself if unsupported/untranslated
     */
    fun localize(key: String, lang: String): String =
        translations[key]?.get(lang) ?: key

    /**
     * Translation table.
     * Key = English text, Value = { lang → translated string }
     */
    private val translations: Map<String, Map<String, String>> = mapOf(
        "Confirm" to mapOf(
            "ja" to "確認", "zh-CN" to "确认", "zh-TW" to "確認",
            "es" to "Confirmar", "fr" to "Confirmer", "de" to "Bestätigen",
            "vi" to "Xác nhận", "id" to "Konfirmasi"
        ),
        "Cancel" to mapOf(
            "ja" to "キャンセル", "zh-CN" to "取消", "zh-TW" to "取消",
            "es" to "Cancelar", "fr" to "Annuler", "de" to "Abbrechen",
            "vi" to "Hủy", "id" to "Batal"
        ),
        "Proceed" to mapOf(
            "ja" to "続行", "zh-CN" to "继续", "zh-TW" to "繼續",
            "es" to "Continuar", "fr" to "Continuer", "de" to "Fortfahren",
            "vi" to "Tiếp tục", "id" to "Lanjutkan"
        ),
        "Execute" to mapOf(
            "ja" to "実行", "zh-CN" to "执行", "zh-TW" to "執行",
            "es" to "Ejecutar", "fr" to "Exécuter", "de" to "Ausführen",
            "vi" to "Thực thi", "id" to "Jalankan"
        ),
        "Submit" to mapOf(
            "ja" to "送信", "zh-CN" to "提交", "zh-TW" to "提交",
            "es" to "Enviar", "fr" to "Soumettre", "de" to "Absenden",
            "vi" to "Gửi", "id" to "Kirim"
        ),
        "Yes" to mapOf(
            "ja" to "はい", "zh-CN" to "是", "zh-TW" to "是",
            "es" to "Sí", "fr" to "Oui", "de" to "Ja",
            "vi" to "Có", "id" to "Ya"
        ),
        "No" to mapOf(
            "ja" to "いいえ", "zh-CN" to "否", "zh-TW" to "否",
            "es" to "No", "fr" to "Non", "de" to "Nein",
            "vi" to "Không", "id" to "Tidak"
        ),
        "Risk Detected" to mapOf(
            "ja" to "リスク検出", "zh-CN" to "检测到风险", "zh-TW" to "偵測到風險",
            "es" to "Riesgo detectado", "fr" to "Risque détecté",
            "de" to "Risiko erkannt", "vi" to "Phát hiện rủi ro",
            "id" to "Risiko terdeteksi"
        ),
        "Workflow Input" to mapOf(
            "ja" to "ワークフロー入力", "zh-CN" to "工作流输入", "zh-TW" to "工作流輸入",
            "es" to "Entrada de flujo", "fr" to "Entrée du workflow",
            "de" to "Workflow-Eingabe", "vi" to "Nhập workflow",
            "id" to "Input workflow"
        ),
        "Please enter the required information." to mapOf(
            "ja" to "必要な情報を入力してください。", "zh-CN" to "请输入所需信息。", "zh-TW" to "請輸入所需資訊。",
            "es" to "Ingrese la información requerida.",
            "fr" to "Veuillez saisir les informations requises.",
            "de" to "Bitte geben Sie die erforderlichen Informationen ein.",
            "vi" to "Vui lòng nhập thông tin cần thiết.",
            "id" to "Silakan masukkan informasi yang diperlukan."
        ),
        "Processing..." to mapOf(
            "ja" to "処理中…", "zh-CN" to "处理中…", "zh-TW" to "處理中…",
            "es" to "Procesando…", "fr" to "Traitement…",
            "de" to "Verarbeitung…", "vi" to "Đang xử lý…",
            "id" to "Memproses…"
        ),
        "Complete" to mapOf(
            "ja" to "完了", "zh-CN" to "完成", "zh-TW" to "完成",
            "es" to "Completado", "fr" to "Terminé",
            "de" to "Abgeschlossen", "vi" to "Hoàn thành",
            "id" to "Selesai"
        ),
        "Error" to mapOf(
            "ja" to "エラー", "zh-CN" to "错误", "zh-TW" to "錯誤",
            "es" to "Error", "fr" to "Erreur", "de" to "Fehler",
            "vi" to "Lỗi", "id" to "Kesalahan"
        ),
        "Retry" to mapOf(
            "ja" to "再試行", "zh-CN" to "重试", "zh-TW" to "重試",
            "es" to "Reintentar", "fr" to "Réessayer",
            "de" to "Erneut versuchen", "vi" to "Thử lại",
            "id" to "Coba lagi"
        )
    )
}
