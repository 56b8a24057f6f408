/*
 * Builds form card descriptions for user input and locates a user's project folder under the
 * sandbox root. createActionCard turns an action type plus a request string into a fixed
 * confirmation, risk, domain, search, product or credential card, and createInputCard turns a
 * workflow Input node's fields into a card through toFormField. Both reduce a language tag to one
 * of ten codes, and most labels go through a local t helper that returns the Korean text, returns
 * the English text, or passes the English text to LocalizedText for other languages.
 * findProjectPath delegates to resolveProjectPath, which accepts a folder only when it holds
 * soltemex.md.
 */
package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.InputField
import io.soltemex.sandbox.SandboxManager
import java.io.File
import java.nio.file.Files
import java.util.UUID

/**
 * Stateless holder; each card built here gets a fresh random UUID as its id, so repeated calls
 * with the same arguments still produce cards with distinct ids.
 */
object FormCards {
/**
 * Returns a card only for CONFIRM and for ASK requests it recognises; every other action type, a
 * null ASK request and an unrecognised ASK request all yield null, so callers must handle a
 * missing card. The spec argument is read only by the CONFIRM card, for its description.
 */
fun createActionCard(
    type: ActionType, data: String?, spec: DraftSpec?, lang: String? = null
): FormCard? {
    // Tags are compared lowercased by prefix, so "ko-KR" gives "ko", "zh-Hant" gives "zh-TW",
    // "zh-HK" gives "zh-CN" and an unlisted tag such as "pt-BR" gives "en".
    val resolvedLang = when {
        // A missing tag defaults to Korean here, whereas createInputCard defaults to English when
        // the session has no language.
        lang == null -> "ko"
        lang.lowercase().startsWith("ko") -> "ko"
        lang.lowercase().startsWith("ja") -> "ja"
        // This test must stay above the plain "zh" test, which would otherwise catch "zh-tw" first
        // and return "zh-CN".
        lang.lowercase().startsWith("zh-tw") || lang.lowercase() == "zh-hant" -> "zh-TW"
        lang.lowercase().startsWith("zh") -> "zh-CN"
        lang.lowercase().startsWith("es") -> "es"
        lang.lowercase().startsWith("fr") -> "fr"
        lang.lowercase().startsWith("de") -> "de"
        lang.lowercase().startsWith("vi") -> "vi"
        lang.lowercase().startsWith("id") -> "id"
        else -> "en"
    }
    val isKorean = resolvedLang == "ko"
    // Local helper so every label below passes both texts once; other languages are derived from
    // the English text, never from the Korean one.
    fun t(ko: String, en: String): String = selectText(isKorean, resolvedLang, ko, en)
    return when (type) {
        // The description is the first 80 characters of the spec's intent, or null when the spec
        // or its intent is missing.
        ActionType.CONFIRM -> FormCard(
            id = UUID.randomUUID().toString(), title = t("확인", "Confirm"),
            description = spec?.intent?.take(80),
            fields = emptyList(),
            actions = listOf(
                FormAction("confirm_yes", t("진행", "Proceed"), ActionStyle.PRIMARY),
                FormAction("confirm_no", t("취소", "Cancel"), ActionStyle.DEFAULT)
            )
        )

        ActionType.ASK -> {
            // The three exact keys are matched on the raw string before any normalisation, so
            // "Hazard_Confirmation" misses them; it then normalises to "hazard_confirmation",
            // which equals neither confirm word and contains no product or search word, so the
            // result is null.
            when (data) {
                "hazard_confirmation" -> FormCard(
                    id = UUID.randomUUID().toString(), title = t("위험 감지", "Hazard Detected"),
                    fields = emptyList(),
                    actions = listOf(
                        FormAction("hazard_proceed", t("실행", "Execute"), ActionStyle.DANGER),
                        FormAction("hazard_cancel", t("취소", "Cancel"), ActionStyle.DEFAULT)
                    )
                )
                "dacs_confirmation" -> FormCard(
                    id = UUID.randomUUID().toString(), title = t("위험 감지", "Risk Detected"),
                    fields = emptyList(),
                    actions = listOf(
                        FormAction("dacs_proceed", t("실행", "Execute"), ActionStyle.DANGER),
                        FormAction("dacs_cancel", t("취소", "Cancel"), ActionStyle.DEFAULT)
                    )
                )
                "dacs_critical_confirmation" -> FormCard(
                    id = UUID.randomUUID().toString(),
                    title = t("위험 감지 — 사유 입력 필수", "Risk Detected — Reason Required"),
                    fields = listOf(
                        FormField.Text(
                            name = "dacs_reason", label = t("실행 사유", "Execution Reason"),
                            required = true, hint = t("이 작업을 실행하는 이유를 입력하세요", "Enter your reason for executing this action"),
                            multiline = true, maxLength = 500
                        )
                    ),
                    actions = listOf(
                        FormAction("dacs_proceed", t("사유 입력 후 실행", "Execute with Reason"), ActionStyle.DANGER),
                        FormAction("dacs_cancel", t("취소", "Cancel"), ActionStyle.DEFAULT)
                    )
                )
                else -> {
                    // ASK: 요청 문자열을 정규화해 카드 종류를 고른다
                    val askSelection = data
                        ?.lowercase()
                        ?.replace("\\s+".toRegex(), "")
                        ?.let { d ->
                            when {
                                // Checks run top to bottom on the lowercased, whitespace-free
                                // text: "Con firm" becomes "confirm" and picks the confirm card,
                                // while "product name" becomes "productname" and picks product
                                // because that test precedes the "name" test.
                                d in listOf("confirmation", "confirm") -> "confirm"
                                d == "domain" -> "domain"
                                // Only these two exact words lead to the credentials card, which
                                // shows an email field with a simple one-at-sign pattern and a
                                // password field.
                                d in listOf("credentials", "login") -> "credentials"
                                "상품" in d || "product" in d -> "product"
                                "search" in d || "keyword" in d || "검색" in d ||
                                "query" in d || "이름" in d || "name" in d -> "search"
                                else -> null
                            }
                        }

                    // A null selection, from null data or no matching rule, falls to the final
                    // branch and returns null.
                    when (askSelection) {
                        "confirm" -> FormCard(
                            id = UUID.randomUUID().toString(), title = t("확인", "Confirm"),
                            fields = emptyList(),
                            actions = listOf(
                                FormAction("confirm_yes", t("예", "Yes"), ActionStyle.PRIMARY),
                                FormAction("confirm_no", t("아니오", "No"), ActionStyle.DEFAULT)
                            )
                        )

                        "domain" -> FormCard(
                            id = UUID.randomUUID().toString(),
                            title = t("대상 시스템 선택", "Select Target System"),
                            description = t("워크플로우가 동작할 대상 시스템을 선택해주세요.", "Please select the target system for the workflow."),
                            fields = listOf(
                                FormField.Select(
                                    name = "domain", label = t("대상 시스템", "Target System"),
                                    options = listOf(
                                        FormOption("api", "REST API", "HTTP 기반 API 호출"),
                                        FormOption("database", "Database", "SQL 데이터베이스 조작"),
                                        FormOption("file", "File System", "파일 읽기/쓰기"),
                                        FormOption("email", "Email", "이메일 발송/수신"),
                                        FormOption("web", "Web Scraping", "웹 페이지 크롤링"),
                                        FormOption("custom", "기타", "직접 입력")
                                    )
                                )
                            ),
                            actions = listOf(FormAction("submit", t("선택", "Select"), ActionStyle.PRIMARY))
                        )

                        "search" -> FormCard(
                            id = UUID.randomUUID().toString(),
                            title = t("검색", "Search"),
                            description = t("검색할 키워드를 입력해주세요.", "Enter search keywords."),
                            fields = listOf(
                                FormField.Text(
                                    name = "keyword", label = t("검색어", "Keyword"),
                                    hint = t("예: 노트북, 아이폰", "e.g. laptop, iPhone")
                                ),
                                FormField.Select(
                                    name = "category", label = t("카테고리", "Category"),
                                    required = false,
                                    options = listOf(
                                        FormOption("", t("전체", "All"), t("모든 카테고리", "All categories")),
                                        FormOption("electronics", t("전자제품", "Electronics")),
                                        FormOption("clothing", t("의류", "Clothing")),
                                        FormOption("food", t("식품", "Food")),
                                        FormOption("books", t("도서", "Books")),
                                        FormOption("other", t("기타", "Other"))
                                    )
                                )
                            ),
                            actions = listOf(
                                FormAction("submit", t("검색", "Search"), ActionStyle.PRIMARY)
                            )
                        )

                        "product" -> FormCard(
                            id = UUID.randomUUID().toString(),
                            title = t("상품 정보", "Product Info"),
                            description = t("등록할 상품 정보를 입력해주세요.", "Enter product details to register."),
                            layout = FormLayout.DIALOG,
                            fields = listOf(
                                FormField.Text(
                                    name = "name", label = t("상품명", "Product Name"),
                                    hint = t("예: 무선 블루투스 이어폰", "e.g. Wireless Bluetooth Earbuds")
                                ),
                                FormField.Number(
                                    name = "price", label = t("가격 (원)", "Price"),
                                    hint = t("예: 29900", "e.g. 29900"), min = 0.0
                                ),
                                FormField.Select(
                                    name = "category", label = t("카테고리", "Category"),
                                    options = listOf(
                                        FormOption("electronics", t("전자제품", "Electronics")),
                                        FormOption("clothing", t("의류", "Clothing")),
                                        FormOption("food", t("식품", "Food")),
                                        FormOption("books", t("도서", "Books")),
                                        FormOption("home", t("생활용품", "Home & Living")),
                                        FormOption("sports", t("스포츠", "Sports")),
                                        FormOption("other", t("기타", "Other"))
                                    )
                                ),
                                FormField.Number(
                                    name = "stock", label = t("재고 수량", "Stock Quantity"),
                                    hint = t("예: 100", "e.g. 100"), min = 0.0, step = 1.0
                                ),
                                FormField.Text(
                                    name = "description", label = t("상품 설명", "Description"),
                                    required = false, hint = t("상품에 대한 간단한 설명", "Brief product description"),
                                    multiline = true, maxLength = 500
                                )
                            ),
                            actions = listOf(
                                FormAction("submit", t("등록", "Register"), ActionStyle.PRIMARY),
                                FormAction("cancel", t("취소", "Cancel"), ActionStyle.DEFAULT)
                            )
                        )

                        "login", "credentials" -> FormCard(
                            id = UUID.randomUUID().toString(),
                            title = t("인증 정보", "Credentials"),
                            description = t("접속에 필요한 인증 정보를 입력해주세요.", "Please enter the credentials for access."),
                            fields = listOf(
                                FormField.Text(
                                    name = "email", label = t("이메일", "Email"),
                                    hint = "example@domain.com",
                                    pattern = "^[^@]+@[^@]+\\.[^@]+$",
                                    patternMessage = t("올바른 이메일 형식을 입력해주세요.", "Please enter a valid email address.")
                                ),
                                FormField.Text(
                                    name = "password", label = t("비밀번호", "Password"),
                                    hint = t("비밀번호를 입력해주세요.", "Enter your password.")
                                )
                            ),
                            actions = listOf(FormAction("submit", t("확인", "Confirm"), ActionStyle.PRIMARY))
                        )

                        else -> null
                    }
                }
            }
        }
        else -> null
    }
}

/**
 * Every field of the Input node is converted in order, and the card always offers the same Execute
 * and Cancel actions with the ids "submit" and "cancel".
 */
fun createInputCard(input: HlwNode.Input, session: ConversationSession? = null): FormCard {
    // A null session or a session without a language resolves to "en"; the tag is lowercased once
    // here so the prefix tests below compare lowercase text.
    val s = session?.language()?.lowercase() ?: "en"
    // Same mapping as in createActionCard, so "zh-tw" must again be tested before "zh".
    val resolvedLang = when {
        s.startsWith("ko") -> "ko"
        s.startsWith("ja") -> "ja"
        s.startsWith("zh-tw") || s == "zh-hant" -> "zh-TW"
        s.startsWith("zh") -> "zh-CN"
        s.startsWith("es") -> "es"
        s.startsWith("fr") -> "fr"
        s.startsWith("de") -> "de"
        s.startsWith("vi") -> "vi"
        s.startsWith("id") -> "id"
        else -> "en"
    }
    // Unlike selectText, this picks the text by language code alone; for example "ja" sends the
    // English text with "ja" to LocalizedText.localize.
    fun t(ko: String, en: String): String = selectLocalized(resolvedLang, ko, en)
    // Field order on the card follows the Input node's field list.
    val fields = input.fields.map { field -> toFormField(field) }
    // A blank node description falls back to the localised "Workflow Input" title; layout switches
    // on field count, so 3 fields stay INLINE while 4 or more use DIALOG.
    return FormCard(
        id = UUID.randomUUID().toString(),
        title = input.description.ifBlank { t("워크플로우 입력", "Workflow Input") },
        description = t("실행에 필요한 정보를 입력해주세요.", "Please enter the required information."),
        fields = fields,
        actions = listOf(
            FormAction("submit", t("실행", "Execute"), ActionStyle.PRIMARY),
            FormAction("cancel", t("취소", "Cancel"), ActionStyle.DEFAULT)
        ),
        layout = if (fields.size > 3) FormLayout.DIALOG else FormLayout.INLINE
    )
}

/**
 * Dispatches on the field's type string with exact, case-sensitive matches; any type not listed,
 * including null, becomes a plain single-line text field that keeps the node's own pattern and
 * pattern message.
 */
private fun toFormField(field: InputField): FormField = when (field.type) {
    "select" -> FormField.Select(
        name = field.name,
        label = field.label,
        required = field.required,
        hint = field.hint,
        options = field.options?.map { FormOption(it.value, it.label) } ?: emptyList()
    )
    "radio" -> FormField.Radio(
        name = field.name,
        label = field.label,
        required = field.required,
        hint = field.hint,
        options = field.options?.map { FormOption(it.value, it.label) } ?: emptyList()
    )
    "checkbox" -> FormField.Checkbox(
        name = field.name,
        label = field.label,
        required = field.required,
        hint = field.hint,
        defaultChecked = field.defaultValue?.toBooleanStrictOrNull() ?: false
    )
    "textarea" -> FormField.Text(
        name = field.name,
        label = field.label,
        required = field.required,
        hint = field.hint,
        multiline = true,
        maxLength = field.maxLength
    )
    "number" -> FormField.Number(
        name = field.name,
        label = field.label,
        required = field.required,
        hint = field.hint,
        min = field.min,
        max = field.max,
        step = field.step ?: 1.0
    )
    "date", "datetime", "email", "url" -> FormField.Text(
        name = field.name,
        label = field.label,
        required = field.required,
        hint = field.hint ?: when (field.type) {
            "date" -> "YYYY-MM-DD"
            "datetime" -> "YYYY-MM-DDTHH:mm:ss"
            "email" -> "user@example.com"
            "url" -> "https://..."
            else -> null
        },
        maxLength = field.maxLength,
        pattern = field.pattern ?: when (field.type) {
            "email" -> "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}"
            "date" -> "\\d{4}-\\d{2}-\\d{2}"
            else -> null
        },
        patternMessage = field.patternMessage
    )
    else -> FormField.Text(
        name = field.name,
        label = field.label,
        required = field.required,
        hint = field.hint,
        maxLength = field.maxLength,
        pattern = field.pattern,
        patternMessage = field.patternMessage
    )
}

// ──────────────────────────────────────────────
// 프로젝트 경로 탐색 (Sandbox 디렉토리 스캔)
// ──────────────────────────────────────────────

/**
 * 사용자 입력, 세션의 domain/intent, 최근 scan 결과 순으로
 * soltemex.md가 있는 Sandbox 하위 프로젝트 경로를 찾는다.
 */
private fun resolveProjectPath(session: ConversationSession, lang: String, userId: String?): String? {
    // Without a user id the lookup uses the "local" user folder, so the searched directory becomes
    // <sandbox root>/home/local/projects.
    val effectiveUserId = userId ?: "local"
    val sandboxRoot = SandboxManager.resolveDefaultRoot()
    val projectsDir = sandboxRoot.resolve("home").resolve(effectiveUserId).resolve("projects")
    // A missing projects directory ends the search at once, before any pattern, session or history
    // check runs.
    if (!Files.exists(projectsDir)) return null

    // 1) 사용자 입력에서 프로젝트 이름 패턴 추출: "xxx 폴더", "xxx 프로젝트", "projects/xxx"
    val patterns = listOf(
        Regex("""(\w[\w\-]+)\s*(폴더|프로젝트|디렉토리|경로)"""),
        Regex("""(폴더|프로젝트|디렉토리)\s*(\w[\w\-]+)"""),
        Regex("""projects/(\w[\w\-]+)"""),
        Regex("""sandbox.*?(\w[\w\-]+)\s""")
    )
    // Patterns are tried in order, and the first candidate whose folder holds soltemex.md wins. A
    // candidate without soltemex.md does not stop the search; the next pattern is tried. The lang
    // parameter is the text being searched here.
    for (pattern in patterns) {
        // Each pattern is applied to the text once; find returns only its first match, so a later
        // mention of another folder in the same text is not tried by that pattern.
        val match = pattern.find(lang)
        if (match != null) {
            // Groups are filtered so the keyword group is skipped; for "shop-api 폴더" the first
            // pattern yields "shop-api" and "폴더", and "shop-api" is taken, while a name of two
            // characters or fewer is rejected.
            val candidate = match.groupValues.drop(1)
                .firstOrNull { it.length > 2 && it !in listOf("폴더", "프로젝트", "디렉토리", "경로") }
            if (candidate != null) {
                val path = projectsDir.resolve(candidate)
                // Only the folder's marker file is checked; resolve does not confine the
                // candidate, but the regex groups admit only word characters and hyphens.
                if (Files.exists(path.resolve("soltemex.md"))) return path.toString()
            }
        }
    }

    // 2) 세션의 domain 값과 intent 슬러그로 매칭
    val domain = session.trace().domain
    // The intent is cut to 50 characters, lowercased and every run of other characters becomes a
    // hyphen, so "Scan My Project!" becomes "scan-my-project".
    val intentSlug = session.trace().intent?.take(50)?.lowercase()?.replace(Regex("[^a-z0-9]+"), "-")?.trim('-')
    // The domain value is tried before the intent slug, and a null value is skipped by
    // listOfNotNull.
    for (slug in listOfNotNull(domain, intentSlug)) {
        val path = projectsDir.resolve(slug)
        if (Files.exists(path.resolve("soltemex.md"))) return path.toString()
    }

    // 3) 최근 scan 경험에서 성공한 프로젝트 경로 추출
    val recentExperiences = session.state.libraryHistory.recent(5)
    // The first entry whose command contains "scan" and that succeeded is used; later matching
    // entries are not tried even when this one yields no path.
    val exp = recentExperiences.firstOrNull { it.command.contains("scan") && it.success }
    if (exp != null) {
        // output에서 경로 패턴 추출
        val pathMatch = Regex("""(/[^\s]+/projects/[\w\-]+)""").find(exp.output)
        if (pathMatch != null) {
            val found = pathMatch.groupValues[1]
            // The extracted path is returned only when soltemex.md actually exists there.
            if (File(found, "soltemex.md").exists()) return found
        }
    }

    // Reached when no input pattern, session value or scan output points to a folder containing
    // soltemex.md.
    return null
}

/**
 * isKorean wins first; otherwise "en" returns the English text and every other code hands the
 * English text to LocalizedText.localize with that code.
 */
private fun selectText(isKorean: Boolean, lang: String, ko: String, en: String): String =
    if (isKorean) ko else if (lang == "en") en else LocalizedText.localize(en, lang)

/**
 * Same result as selectText when isKorean equals lang == "ko", but it needs only the code.
 */
private fun selectLocalized(lang: String, ko: String, en: String): String =
    when {
        // The Korean text is returned as is, without passing through LocalizedText.
        lang == "ko" -> ko
        lang == "en" -> en
        else -> LocalizedText.localize(en, lang)
    }

/**
 * 외부용 프로젝트 경로 탐색.
 */
fun findProjectPath(session: ConversationSession, lang: String, userId: String?): String? = resolveProjectPath(session, lang, userId)
}
