/*
 * Builds a fixed catalogue of tool definitions, each pairing a name and a description with a JSON
 * Schema object for its parameters, and exposes them as two lists. Most schemas go through
 * buildSchema, which runs a lambda against a fresh SchemaBuilder, records each addProperty call in
 * a property map and a required-name list, and then renders one object schema. The
 * file_write_batch schema is written directly with buildJsonObject because it needs a nested array
 * of objects. All definitions are created once, when the object is first initialised, and the same
 * instances are handed to every caller of getCoreTools and getAllTools.
 */
package io.soltemex.governor.tools

import io.soltemex.execution.impl.ToolDefinition
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 도구 정의 — JSON Schema 포매팅
 */
object ToolDefinitions {

    /**
     * Only command is required. The default and upper bound in the timeout_ms text are advice to
     * the caller; the schema itself carries no minimum or maximum.
     */
    val shellRunTool = ToolDefinition(
        name = "shell_run",
        description = "셸 명령을 실행합니다. stdout, stderr, exit code를 반환합니다.",
        parameters = buildSchema {
            addProperty("command", "string", "실행할 셸 명령", required = true)
            addProperty("working_dir", "string", "작업 디렉토리 (기본: 샌드박스 홈)")
            addProperty("timeout_ms", "integer", "타임아웃 밀리초 (기본: 30000, 최대: 300000)")
        }
    )

    /**
     * The offset and limit values are optional integers with no minimum in the schema, so the
     * 1-based start described in the text is not enforced here.
     */
    val fileReadTool = ToolDefinition(
        name = "file_read",
        description = "파일 내용을 읽습니다. 줄 번호와 함께 반환합니다.",
        parameters = buildSchema {
            addProperty("path", "string", "읽을 파일 경로 (예: /workspace/src/main.kt)", required = true)
            addProperty("offset", "integer", "읽기 시작 줄 번호 (1부터)")
            addProperty("limit", "integer", "읽을 줄 수 (기본: 전체)")
        }
    )

    /**
     * path and content are added as required in that order, which renders as
     * "required":["path","content"]. create_dirs stays an optional boolean.
     */
    val fileWriteTool = ToolDefinition(
        name = "file_write",
        description = "파일을 생성하거나 덮어씁니다. 디렉토리가 없으면 자동 생성합니다.",
        parameters = buildSchema {
            addProperty("path", "string", "쓸 파일 경로", required = true)
            addProperty("content", "string", "파일 내용", required = true)
            addProperty("create_dirs", "boolean", "상위 디렉토리 자동 생성 (기본: true)")
        }
    )

    /**
     * file_write_batch: 여러 파일을 한 번에 생성 (설정 파일용)
     */
    val fileWriteBatchTool = ToolDefinition(
        name = "file_write_batch",
        description = "여러 파일을 한 번에 생성합니다. 설정 파일(JSON, YAML, .env 등)에 적합합니다. 소스 코드 파일은 code_write를 사용하세요.",
        parameters = buildJsonObject {
            // This schema is built by hand because addProperty only emits flat type/description
            // pairs and cannot describe an array whose items are objects.
            put("type", JsonPrimitive("object"))
            putJsonObject("properties") {
                putJsonObject("files") {
                    put("type", JsonPrimitive("array"))
                    put("description", JsonPrimitive("생성할 파일 목록"))
                    // Each array element is an object with string path and content. The item
                    // schema declares no required list, so neither field is mandated per element
                    // by the schema.
                    putJsonObject("items") {
                        put("type", JsonPrimitive("object"))
                        putJsonObject("properties") {
                            putJsonObject("path") { put("type", JsonPrimitive("string")) }
                            putJsonObject("content") { put("type", JsonPrimitive("string")) }
                        }
                    }
                }
            }
            // Only the top-level files array is required. Unlike SchemaBuilder.build, this array
            // is written unconditionally because it is known to be non-empty.
            putJsonArray("required") { add(JsonPrimitive("files")) }
        }
    )

    /**
     * code_write: 여러 소스 코드 파일을 한 번에 생성 (===FILE: 경로=== ... ===END=== 형식)
     */
    val codeWriteTool = ToolDefinition(
        name = "code_write",
        description = """여러 소스 코드 파일을 한 번에 생성합니다. Kotlin, Java, JavaScript, TypeScript, Python 등 소스 코드에 최적화되어 있습니다.
⚠️ 소스 코드 파일 생성 시 file_write_batch 대신 반드시 이 도구를 사용하세요.
JSON 이스케이프가 불필요합니다 — 코드를 있는 그대로 작성하세요.
형식: ===FILE: 경로=== 다음 줄부터 코드 내용, ===END=== 로 파일 종료.""",
        parameters = buildSchema {
            // code_write takes a single string. The marker format appears only in the description
            // text, and nothing in this object parses or checks it.
            addProperty("content", "string", "===FILE: 경로=== / ===END=== 형식으로 작성한 파일 내용", required = true)
        }
    )

    /**
     * All three properties are required, so the rendered required array lists path, old_text and
     * new_text. The uniqueness of old_text is stated only in prose.
     */
    val fileEditTool = ToolDefinition(
        name = "file_edit",
        description = "파일에서 텍스트를 찾아 교체합니다. old_text는 파일에서 유일해야 합니다.",
        parameters = buildSchema {
            addProperty("path", "string", "편집할 파일 경로", required = true)
            addProperty("old_text", "string", "찾을 텍스트 (유일해야 함)", required = true)
            addProperty("new_text", "string", "교체할 텍스트", required = true)
        }
    )

    /**
     * Both path and pattern are required; the glob syntax is not validated by the schema.
     */
    val fileFindTool = ToolDefinition(
        name = "file_find",
        description = "glob 패턴으로 파일을 검색합니다. 예: *.kt, src/**/*.ts",
        parameters = buildSchema {
            addProperty("path", "string", "검색 시작 경로 (예: /workspace)", required = true)
            addProperty("pattern", "string", "glob 패턴 (예: **/*.kt)", required = true)
        }
    )

    val contentSearchTool = ToolDefinition(
        name = "content_search",
        description = "파일 내용에서 정규식 패턴을 검색합니다 (grep). 일치하는 줄과 파일명을 반환합니다.",
        parameters = buildSchema {
            addProperty("path", "string", "검색할 디렉토리 또는 파일 경로", required = true)
            // The doubled backslashes are Kotlin string escapes. The description text the caller
            // sees contains single backslashes, as in class\s+\w+.
            addProperty("pattern", "string", "정규식 패턴 (예: class\\s+\\w+)", required = true)
            addProperty("file_pattern", "string", "파일 필터 glob (예: *.kt)")
        }
    )

    /**
     * knowledge_vector_search: Knowledge Base 벡터 검색
     */
    val knowledgeVectorSearchTool = ToolDefinition(
        name = "knowledge_vector_search",
        description = "지식 베이스(Knowledge)에서 유사한 문서를 벡터 검색합니다. API 스펙, 가이드 등을 찾을 때 사용합니다.",
        parameters = buildSchema {
            // Only query is required. The default of 5 for top_k is documented text, not a schema
            // default.
            addProperty("query", "string", "검색 쿼리", required = true)
            addProperty("top_k", "integer", "반환할 최대 결과 수 (기본: 5)")
        }
    )

    /**
     * knowledge_list: 프로젝트 Knowledge 문서 목록 조회
     */
    val knowledgeListTool = ToolDefinition(
        name = "knowledge_list",
        description = "프로젝트에 등록된 Knowledge 문서 목록을 조회합니다. 문서 ID, 제목, 설명, 크기를 반환합니다. API 스펙, DB 스키마 등 프로젝트 문서가 필요할 때 먼저 이 도구로 목록을 확인하세요.",
        parameters = buildSchema {
            // knowledge_list has a single optional property, so its required list stays empty and
            // build leaves out the required key altogether.
            addProperty("filter", "string", "제목 필터 (부분 일치, 선택)")
        }
    )

    /**
     * knowledge_read: Knowledge 문서 전문 읽기
     */
    val knowledgeReadTool = ToolDefinition(
        name = "knowledge_read",
        description = "Knowledge 문서의 전문을 읽습니다. knowledge_list로 확인한 문서 ID를 지정하세요. API URL, 인증 정보, DB 스키마 등은 반드시 이 도구로 확인 후 사용하세요. 추측하지 마세요.",
        parameters = buildSchema {
            // The document IDs travel as one comma-separated string rather than a JSON array,
            // because addProperty can only declare scalar types.
            addProperty("document_ids", "string", "읽을 문서 ID 목록 (쉼표 구분, 예: abc123,def456)", required = true)
        }
    )

    /**
     * knowledge_browse: 대규모 Knowledge 문서 탐색 (1000+ 문서용)
     * 2단계: categories(카테고리 목록) → documents(카테고리 내 문서)
     */
    val knowledgeBrowseTool = ToolDefinition(
        name = "knowledge_browse",
        description = """대규모 Knowledge 문서 탐색 도구 (1000+ 문서 프로젝트용).
카테고리 인덱스에서 관심 카테고리를 선택한 후, 해당 카테고리의 문서 목록을 조회합니다.
- level="categories": 전체 카테고리 목록 (이름, 요약, 문서 수)
- level="documents" + category_id: 해당 카테고리의 문서 목록 (제목, 요약, 크기)
문서 원문은 knowledge_read 도구로 읽으세요.""",
        parameters = buildSchema {
            // level is a plain string. The allowed values categories and documents appear only in
            // the description, with no enum. The rule that category_id is needed when
            // level=documents is not expressed in the schema either.
            addProperty("level", "string", "탐색 수준: categories | documents", required = true)
            addProperty("category_id", "string", "카테고리 ID (level=documents일 때 필수)")
            addProperty("filter", "string", "제목/요약 필터 (부분 일치)")
            // Dates are typed as strings. The ISO-8601 shape is described in text, not constrained
            // by a format keyword.
            addProperty("date_from", "string", "시작일 (ISO-8601, 예: 2024-01-01T00:00:00Z)")
            addProperty("date_to", "string", "종료일 (ISO-8601, 예: 2024-12-31T23:59:59Z)")
        }
    )

    /**
     * knowledge_search: Knowledge 문서 키워드 검색
     */
    val knowledgeSearchTool = ToolDefinition(
        name = "knowledge_search",
        description = """Knowledge 문서 키워드 검색. 제목, 요약, 태그, 본문에서 키워드를 찾습니다.
날짜 범위, 카테고리 필터와 함께 사용 가능.
"김건희 관련 기사", "2024년 부동산 정책" 같은 질문에 적합합니다.
결과는 메타데이터만 반환 — 원문은 knowledge_read로 읽으세요.""",
        parameters = buildSchema {
            // Only keyword is required. The category, date range and limit are optional filters.
            addProperty("keyword", "string", "검색 키워드 (제목/요약/태그/본문에서 검색)", required = true)
            addProperty("category_id", "string", "카테고리 필터 (선택)")
            addProperty("date_from", "string", "시작일 (ISO-8601, 예: 2024-01-01T00:00:00Z)")
            addProperty("date_to", "string", "종료일 (ISO-8601, 예: 2024-12-31T23:59:59Z)")
            addProperty("limit", "integer", "최대 결과 수 (기본: 20)")
        }
    )

    /**
     * method and url are required. headers and body are optional strings.
     */
    val httpRequestTool = ToolDefinition(
        name = "http_request",
        description = "HTTP API를 호출합니다. REST API 데이터 조회/생성/수정/삭제에 사용합니다.",
        parameters = buildSchema {
            addProperty("method", "string", "HTTP 메서드 (GET, POST, PUT, DELETE 등)", required = true)
            addProperty("url", "string", "요청 URL", required = true)
            // headers is declared as a string that should hold a JSON object, so a caller must
            // encode the object as text rather than pass a nested value.
            addProperty("headers", "string", "요청 헤더 (JSON 객체 문자열)")
            addProperty("body", "string", "요청 본문")
        }
    )

    /**
     * db_query: 데이터베이스에 SQL 쿼리 실행
     */
    val dbQueryTool = ToolDefinition(
        name = "db_query",
        description = "데이터베이스에 SQL 쿼리를 실행합니다. 외부 DB 접속 시 host/port/user/password를 지정하세요. shell_run으로 mysql CLI를 직접 실행하지 말고 이 도구를 사용하세요.",
        parameters = buildSchema {
            // Only sql is required. The connection fields are all optional, and password is
            // declared like any other string property.
            addProperty("sql", "string", "실행할 SQL 쿼리", required = true)
            addProperty("database", "string", "데이터베이스 이름")
            addProperty("host", "string", "DB 호스트")
            addProperty("port", "integer", "DB 포트")
            addProperty("user", "string", "DB 사용자")
            addProperty("password", "string", "DB 비밀번호")
        }
    )

    /**
     * db_schema: 데이터베이스 스키마 전체 조회 도구
     * DB 구조를 한 번에 파악하기 위한 전용 도구 — DDL + 샘플 데이터까지 반환
     */
    val dbSchemaTool = ToolDefinition(
        name = "db_schema",
        description = """데이터베이스 스키마를 한 번에 전체 조회합니다. DB 구조 파악, DDL 추출, 샘플 데이터 확인에 사용하세요.
⚠️ 중요: DB 구조를 알아야 할 때 db_query로 SHOW TABLES, DESCRIBE 등을 여러 번 호출하지 마세요. 이 도구 한 번이면 충분합니다.
- overview(기본): 모든 테이블의 컬럼, 타입, 키, 인덱스, FK, 행 수 + CREATE TABLE DDL까지 한 번에 반환. DDL이 필요하면 overview만 호출하면 됩니다.
- ddl: CREATE TABLE DDL만 별도로 반환 (overview에 이미 포함되므로 보통 불필요)
- sample: 각 테이블의 샘플 데이터(3행)를 반환하여 실제 데이터 구조 파악
⚠️ 이전 턴에서 이미 조회한 DB 정보는 Result Pool에 저장되어 있습니다. 같은 DB를 다시 조회하지 마세요.""",
        parameters = buildSchema {
            // db_schema has no required properties, so its rendered schema has no required key.
            // The overview default for mode exists only in the text.
            addProperty("mode", "string", "조회 모드: overview | ddl | sample (기본: overview)")
            addProperty("database", "string", "데이터베이스 이름")
            addProperty("host", "string", "DB 호스트")
            addProperty("port", "integer", "DB 포트")
            addProperty("user", "string", "DB 사용자")
            addProperty("password", "string", "DB 비밀번호")
        }
    )

    /**
     * hlw_run: 저장된 HLW 워크플로우 실행
     */
    val hlwRunTool = ToolDefinition(
        name = "hlw_run",
        description = "저장된 HLW 워크플로우를 실행합니다. 워크플로우 이름 또는 ID로 지정합니다.",
        parameters = buildSchema {
            // A single required string that holds either a workflow name or an ID; the schema does
            // not distinguish the two.
            addProperty("workflow", "string", "워크플로우 이름 또는 ID", required = true)
        }
    )

    /**
     * hlw_list: 저장된 HLW 워크플로우 목록 조회
     */
    val hlwListTool = ToolDefinition(
        name = "hlw_list",
        description = "저장된 HLW 워크플로우 목록을 조회합니다.",
        parameters = buildSchema { }
    )

    /**
     * workflow_search: 저장된 HLW 워크플로우 검색
     */
    val workflowSearchTool = ToolDefinition(
        name = "workflow_search",
        description = """soltemex 플랫폼에 저장된 HLW 워크플로우를 검색합니다.
⚠ 사용자가 "워크플로우 목록", "WF 보여줘", "저장된 워크플로우" 등을 요청하면 반드시 이 도구를 사용하세요.
파일 시스템에서 .yml을 찾지 마세요 — soltemex 워크플로우는 DB에 저장되어 있습니다.
- keyword: 이름/설명/intent에서 검색 (생략하면 전체 목록)
- content: 워크플로우 내부 노드/설정에서 검색 (예: "slack", "메일", "재고")
- date_from/date_to: 생성일 범위
- updated_after: 특정 시점 이후 수정된 것
결과는 메타데이터만 반환. 상세 내용은 workflow_detail로 확인.""",
        parameters = buildSchema {
            // Every property here is optional, so an empty argument object is valid under this
            // schema.
            addProperty("keyword", "string", "이름/설명 검색 키워드")
            addProperty("content", "string", "워크플로우 내부 내용 검색 (노드 타입, 설명 등)")
            addProperty("date_from", "string", "생성일 시작 (ISO-8601)")
            addProperty("date_to", "string", "생성일 끝 (ISO-8601)")
            addProperty("updated_after", "string", "이 시점 이후 수정된 것 (ISO-8601)")
            addProperty("limit", "integer", "최대 결과 수 (기본: 10)")
        }
    )

    /**
     * workflow_detail: 워크플로우 상세 내용 설명
     */
    val workflowDetailTool = ToolDefinition(
        name = "workflow_detail",
        description = """워크플로우의 상세 내용을 의미론적으로 설명합니다. 워크플로우 ID 또는 이름으로 조회.
노드 구성, 각 노드의 역할, 입력/출력 변수, 전체 흐름을 사람이 읽을 수 있게 설명합니다.""",
        parameters = buildSchema {
            // A single required string that takes either an ID or a name.
            addProperty("workflow", "string", "워크플로우 ID 또는 이름", required = true)
        }
    )

    /**
     * scan: 대상을 분석하여 압축된 이해를 반환
     * 폴더/프로젝트/DB/파일의 구조와 요약을 Result Pool에 저장
     */
    val scanTool = ToolDefinition(
        name = "scan",
        description = """대상(폴더, 프로젝트, DB, 파일)을 분석하여 압축된 이해를 반환합니다.
- 폴더 경로를 주면 자동으로 유형을 판별합니다 (코드 프로젝트, 데이터 폴더, 문서 등)
- 코드 프로젝트: Entity, Repository, Service, Controller, 빌드 설정, API 엔드포인트까지 파악
- 일반 폴더: 파일 목록 + 유형별 통계
- 이미 scan한 대상은 Result Pool에 저장되어 있으므로 다시 호출하지 마세요""",
        parameters = buildSchema {
            // path is required. The default depth of 5 is stated only in the description.
            addProperty("path", "string", "분석할 폴더 또는 파일 경로", required = true)
            addProperty("depth", "integer", "탐색 깊이 (기본: 5)")
        }
    )

    /**
     * git_command: Git 명령 실행
     */
    val gitCommandTool = ToolDefinition(
        name = "git_command",
        description = "Git 명령을 실행합니다. status, log, diff, add, commit, branch 등을 지원합니다. push/force 명령은 사용자 확인이 필요합니다.",
        parameters = buildSchema {
            // The git arguments arrive as one free-form string. The confirmation rule for push
            // mentioned in the description is not represented in the schema.
            addProperty("command", "string", "Git 명령 (예: status, log --oneline)", required = true)
            addProperty("working_dir", "string", "작업 디렉토리")
        }
    )

    /**
     * web_search: 웹 검색
     */
    val webSearchTool = ToolDefinition(
        name = "web_search",
        description = "웹 검색을 수행합니다. 최신 정보, 기술 문서, API 레퍼런스 등을 찾을 때 사용하세요. 검색 결과로 제목, URL, 스니펫을 반환합니다.",
        parameters = buildSchema {
            // Only query is required. The default of 5 and the maximum of 10 for limit are text,
            // not schema bounds.
            addProperty("query", "string", "검색 쿼리 (한국어/영어 모두 가능)", required = true)
            addProperty("limit", "integer", "결과 수 (기본: 5, 최대: 10)")
        }
    )

    /**
     * 기본 도구 세트
     */
    fun getCoreTools(): List<ToolDefinition> = listOf(
        shellRunTool,
        fileReadTool,
        fileWriteTool,
        fileEditTool,
        fileFindTool,
        contentSearchTool,
        knowledgeVectorSearchTool
    )

    /**
     * 전체 도구 세트
     */
    fun getAllTools(): List<ToolDefinition> = listOf(
        shellRunTool,
        fileReadTool,
        fileWriteTool,
        fileWriteBatchTool,
        codeWriteTool,
        fileEditTool,
        fileFindTool,
        contentSearchTool,
        knowledgeVectorSearchTool,
        knowledgeListTool,
        knowledgeReadTool,
        knowledgeBrowseTool,
        knowledgeSearchTool,
        httpRequestTool,
        dbQueryTool,
        dbSchemaTool,
        scanTool,
        hlwRunTool,
        hlwListTool,
        workflowSearchTool,
        workflowDetailTool,
        gitCommandTool,
        webSearchTool
    )

    /**
     * 전체 도구 세트 (getAllTools 별칭)
     */
    fun getAllToolList(): List<ToolDefinition> = getAllTools()

    // === Schema Builder ===

    private class SchemaBuilder {
        // Keyed by property name. mutableMapOf keeps insertion order, so build emits properties in
        // addProperty call order. Adding the same name twice replaces the earlier schema but keeps
        // its original position.
        val properties = mutableMapOf<String, JsonObject>()
        // Names are stored in call order. Because this is a list, a name added twice with
        // required=true would appear twice in the output.
        val required = mutableListOf<String>()

        // Each call stores a fresh {type, description} object. required defaults to false, so
        // optional properties need no extra argument.
        fun addProperty(name: String, type: String, description: String, required: Boolean = false) {
            properties[name] = buildJsonObject {
                put("type", JsonPrimitive(type))
                put("description", JsonPrimitive(description))
            }
            if (required) {
                // The this qualifier is needed because the Boolean parameter named required
                // shadows the list property of the same name.
                this.required.add(name)
            }
        }

        // The result is {"type":"object","properties":{...}}, with required added after it. For
        // file_find, for example, this yields the properties path and pattern with required
        // ["path","pattern"].
        fun build(): JsonObject = buildJsonObject {
            put("type", JsonPrimitive("object"))
            putJsonObject("properties") {
                properties.forEach { (name, schema) ->
                    put(name, schema)
                }
            }
            // The key is omitted rather than written as an empty array, so hlw_list renders as
            // just {"type":"object","properties":{}}.
            if (required.isNotEmpty()) {
                putJsonArray("required") {
                    required.forEach { add(JsonPrimitive(it)) }
                }
            }
        }
    }

    /**
     * A new builder is created on every call, so properties and required names from one definition
     * never carry into another. apply runs the block with the builder as receiver, and build then
     * renders the result.
     */
    private fun buildSchema(block: SchemaBuilder.() -> Unit): JsonObject {
        return SchemaBuilder().apply(block).build()
    }
}
