package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.TransformHint
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Stateless. Each apply function returns null when it cannot handle the description or the input's
 * shape.
 */
object TransformEngine {

    // ==================== Stop Words ====================

    private val stopWords = setOf(
        "the", "a", "an", "all", "each", "every", "response", "result",
        "data", "output", "value", "json", "body", "field", "object",
        "array", "from", "this", "that", "it", "scalar", "integer",
        "plain", "numeric", "single", "first", "raw", "actual"
    )

    // ==================== Pattern Definitions ====================

    private val extractPatterns = listOf(
        Regex("""extract\s+the\s+(\w+)\s+(?:array|field|value|object)""", RegexOption.IGNORE_CASE),
        Regex("""extract\s+the\s+(?:\w+\s+)+(\w+)\s+(?:array|field|value|object)""", RegexOption.IGNORE_CASE),
        Regex("""extract\s+the\s+(\w+)""", RegexOption.IGNORE_CASE),
        Regex("""(\w+)\s+(?:필드|배열|값|객체)를?\s+추출"""),
        Regex("""에서\s+(\w+)을?\s+추출"""),
    )

    private val parseBodyPattern = Regex(
        """parse\s+the\s+body\b.*\bas\s+json""",
        RegexOption.IGNORE_CASE
    )

    /**
     * "flatten all nested positions arrays" captures "positions". With no match the child field is
     * auto-detected.
     */
    private val flattenPattern = Regex(
        """flatten\s+(?:all\s+)?(?:nested\s+)?(\w+)\s+(?:arrays?|lists?)""",
        RegexOption.IGNORE_CASE
    )

    // ==================== COMPUTE Patterns ====================

    private val mergePairPattern = Regex(
        """merge\s+(\w+)\s+and\s+(\w+)""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Also matches a plain pair, so "merge A, B and C" gives [A, B, C] and "merge A and B" gives
     * [A, B].
     */
    private val mergeListPattern = Regex(
        """merge\s+(\w+(?:\s*,\s*\w+)*)\s*,?\s+and\s+(\w+)""",
        RegexOption.IGNORE_CASE
    )

    /**
     * "tag each item with its source" captures "source"; "tag origin" captures "origin".
     */
    private val tagPattern = Regex(
        """tag\s+(?:each\s+item\s+with\s+(?:its\s+)?(?:source\s+)?)?(\w+)""",
        RegexOption.IGNORE_CASE
    )

    private val aggregatePattern = Regex(
        """aggregate\s+by\s+(\w+)\s+summing\s+(\w+)""",
        RegexOption.IGNORE_CASE
    )

    private val sortPattern = Regex(
        """sort\s+by\s+(\w+)(?:\s+(ascending|descending))?""",
        RegexOption.IGNORE_CASE
    )

    private val filterPattern = Regex(
        """filter\s+(?:\w+\s+)*where\s+(\w+(?:\.\w+)?)\s*(>=|<=|!=|=|>|<)\s*(\d+(?:\.\d+)?|'[^']*'|"[^"]*"|\w+)""",
        RegexOption.IGNORE_CASE
    )

    private val topPattern = Regex(
        """(?:top|first|limit|take)\s+(\d+)""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Requires at least two comma-separated names, so "select name" alone does not match.
     */
    private val selectPattern = Regex(
        """select\s+(\w+(?:\s*,\s*\w+)+)""",
        RegexOption.IGNORE_CASE
    )

    /** Cross-reference filter: "whose {field} exists/appears in {variable}" */
    private val whosePattern = Regex(
        """whose\s+(\w+)\s+(?:exists?\s+in|appears?\s+in|is\s+in|in)\s+\{?(\w+)\}?""",
        RegexOption.IGNORE_CASE
    )

    /** Common field name aliases — abbreviation ↔ full word */
    private val fieldAliases = mapOf(
        "avg" to "average", "qty" to "quantity", "num" to "number",
        "cnt" to "count", "amt" to "amount", "desc" to "description",
        "cat" to "category", "prod" to "product"
    )

    /** Exposes the field alias table. */
    @JvmStatic
    fun getFieldAliases(): Map<String, String> = fieldAliases

    // ==================== SET ====================

    fun applySet(transform: HlwNode.Transform, context: HlwContext): JsonElement? {
        // The value is always stored as a JSON string, so "42" stays text rather than a number.
        val value = transform.value ?: return null
        println("[HLW-CODE] Set: '${transform.id}' → output='${transform.output}' value='${value.take(50)}...'")
        return JsonPrimitive(value)
    }

    // ==================== EXTRACT ====================

    fun applyExtract(transform: HlwNode.Transform, context: HlwContext): JsonElement? {
        val inputVar = transform.input ?: return null
        val inputData = context.variables[inputVar] ?: return null
        val desc = transform.description.lowercase()

        // Skip redundant EXTRACT on already-unwrapped arrays (no {method, statusCode} wrapper).
        if (transform.hint == TransformHint.EXTRACT && inputData is JsonArray && inputData.isNotEmpty()) {
            // Only the first element is inspected. An array whose first item lacks "method" or
            // "statusCode" is returned as-is, whatever the description says.
            val isHttpWrapper = inputData.firstOrNull()?.let { el ->
                el is JsonObject && el.containsKey("method") && el.containsKey("statusCode")
            } ?: false
            if (!isHttpWrapper) {
                println("[HLW-CODE] Already-unwrapped array passthrough for '${transform.id}': ${inputData.size} items (skip redundant EXTRACT)")
                return inputData
            }
        }

        // 0. FLATTEN: "flatten nested positions arrays" → collect child arrays from parent items
        if (desc.contains("flatten")) {
            val fieldHint = flattenPattern.find(transform.description)?.groupValues?.get(1)
            val parsed = parseBody(inputData)
            if (parsed is JsonArray) {
                // flattenByField returns null when nothing was collected, so extraction continues
                // with the steps below.
                val result = flattenByField(parsed, fieldHint)
                if (result != null) return result
            }
            // Fall through to general extraction
        }

        // 1. Field extraction from description (highest priority)
        val targetField = findTargetField(transform.description)
        // Once any field name is found in the description, its lookup result is returned even when
        // it is null, so none of the later steps (first element, body parsing, passthrough) run
        // for that transform.
        if (targetField != null) {
            val fieldValue = findFieldValue(inputData, targetField)
            // Check if description specifically asks for "first" element
            if (fieldValue is JsonArray && fieldValue.isNotEmpty() &&
                (desc.contains("first element") || desc.contains("first item") || desc.contains("첫 번째"))) {
                // "first element" picks the head only when the field resolved to a non-empty
                // array; a scalar field is returned as is.
                return fieldValue[0]
            }
            return fieldValue
        }

        // 2. "Extract first XX" from array (no specific field mentioned)
        if (desc.contains("first ") || desc.contains("첫 번째") || desc.contains("첫번째")) {
            val parsed = parseBody(inputData)
            // An object input is turned into its wrapper array, or its first array of objects,
            // through toArray.
            val arr = when (parsed) {
                is JsonArray -> parsed
                is JsonObject -> inputData.let { toArray(it) }
                else -> null
            }
            if (arr != null && arr.isNotEmpty()) {
                println("[HLW-CODE] Extract first element from '${transform.input}' (${arr.size} items)")
                return arr[0]
            }
        }

        // 7. Direct body extraction — parse body as JSON, handle various structures
        val bodyParsed = parseBody(inputData)
        // Only runs when parsing changed the input. An object without "body" comes back equal to
        // itself and skips this whole block.
        if (bodyParsed != null && bodyParsed != inputData) {
            if (bodyParsed is JsonArray) {
                println("[HLW-CODE] Direct body array extraction for '${transform.id}': ${bodyParsed.size} items")
                return bodyParsed
            }
            if (bodyParsed is JsonObject) {
                val outputName = transform.output?.lowercase() ?: ""

                // Checked before the token and whole-object branches, so a page object with a
                // "content" array always yields that array, whatever else it holds.
                val content = bodyParsed["content"]
                if (content is JsonArray) {
                    println("[HLW-CODE] Page content extraction for '${transform.id}': ${content.size} items")
                    return content
                }

                // Token extraction
                if (outputName.contains("token")) {
                    // Key precedence is accessToken, then access_token, then token, tried only
                    // when the output name contains "token".
                    val token = bodyParsed["accessToken"]?.jsonPrimitive?.contentOrNull
                        ?: bodyParsed["access_token"]?.jsonPrimitive?.contentOrNull
                        ?: bodyParsed["token"]?.jsonPrimitive?.contentOrNull
                    if (token != null) {
                        println("[HLW-CODE] Token extraction for '${transform.id}': (${token.length} chars)")
                        return JsonPrimitive(token)
                    }
                }

                // Only return parsed object if it's NOT an HTTP response wrapper
                val isHttpResponse = bodyParsed.containsKey("method") && bodyParsed.containsKey("statusCode")

                // Single-field objects are not returned here. They fall through to the keyword
                // search, which only returns nested arrays or objects.
                if (!isHttpResponse && bodyParsed.size >= 2) {
                    println("[HLW-CODE] Data object extraction for '${transform.id}': ${bodyParsed.size} fields")
                    return bodyParsed
                }

                // Fallback: Description-keyword data extraction
                val keywords = desc.split(Regex("[\\s,./()]+"))
                    .filter { it.length >= 3 && it !in stopWords }
                // Keywords are tried in description order, each as a substring of the lowercased
                // keys, so the first keyword with any containing key wins. For example, "orders"
                // picks key "recentOrders".
                for (keyword in keywords) {
                    for ((key, value) in bodyParsed) {
                        val keyLower = key.lowercase()
                        if (keyLower.contains(keyword) && (value is JsonArray || value is JsonObject)) {
                            println("[HLW-CODE] Description-keyword extraction: '$keyword' → key '$key'")
                            return value
                        }
                    }
                }
            }
        }

        // 8. Unwrap HTTP response body → return parsed content
        if (parseBodyPattern.containsMatchIn(transform.description)) {
            return unwrapBody(inputData)
        }

        // 9. Passthrough: "use all" / "전체" descriptions when input is not an HTTP wrapper
        val isHttpWrapper = inputData is JsonObject &&
            inputData.containsKey("method") && inputData.containsKey("statusCode") &&
            inputData.containsKey("body")
        // This wrapper test also requires "body", unlike the one at the top of this method, so a
        // {method, statusCode} object without a body can still pass through.
        if (!isHttpWrapper) {
            if (desc.contains("use all") || desc.contains("all supplier") ||
                desc.contains("전체 사용") || desc.contains("전부 보여") ||
                desc.contains("그대로") || desc.contains("pass through") ||
                desc.contains("as-is") || desc.contains("no filter")) {
                println("[HLW-CODE] Passthrough for '${transform.id}': input='$inputVar' → output as-is")
                return inputData
            }
        }

        return null // Cannot handle
    }

    // ==================== Field Extraction Helpers ====================

    /**
     * Extract a target field name from the description.
     * Returns the field name as-is (no camelCase normalization).
     * Case-insensitive lookup is handled by [findFieldValue].
     */
    fun findTargetField(description: String): String? {
        // Patterns are tried in list order and each pattern's matches in text order, skipping
        // stop-word captures. "extract the user id field" fails the first pattern and gives "id"
        // from the second; "extract the data array" gives null because "data" is a stop word. On
        // the JVM \w matches only ASCII word characters, so the Korean patterns capture an ASCII
        // field name next to the Korean verb.
        for (pattern in extractPatterns) {
            for (match in pattern.findAll(description)) {
                val candidate = match.groupValues[1]
                val lower = candidate.lowercase()
                if (lower !in stopWords) {
                    return candidate // Preserve original case
                }
            }
        }
        return null
    }

    private fun findFieldValue(data: JsonElement, field: String): JsonElement? {
        val parsed = parseBody(data)

        if (parsed is JsonObject) {
            // Case-sensitive first, then case-insensitive
            parsed[field]?.let { return it }
            parsed.entries.find { it.key.equals(field, ignoreCase = true) }?.let { return it.value }
        }

        if (parsed is JsonArray) {
            // Single-element array: extract field from first object
            if (parsed.size == 1) {
                val element = parsed[0]
                if (element is JsonObject) {
                    val value = element[field]
                        ?: element.entries.find { it.key.equals(field, ignoreCase = true) }?.value
                    if (value != null) return value
                }
            }

            // Multi-element array of objects: collect field from each element
            if (parsed.size > 1 && parsed.all { it is JsonObject }) {
                val collected = parsed.mapNotNull { element ->
                    val obj = element as JsonObject
                    obj[field] ?: obj.entries.find { it.key.equals(field, ignoreCase = true) }?.value
                }
                // Every element must carry the field, otherwise the whole array is returned
                // unchanged. For "id", [{id:1},{id:2}] gives [1,2], but [{id:1},{name:"x"}] gives
                // the original array.
                if (collected.size == parsed.size) return JsonArray(collected)
            }

            // Fallback: return the array itself
            return parsed
        }

        // Reached only when no top-level key matched above, because the array branch always
        // returns. Wrapper arrays are searched in the order content, items, data, results.
        if (parsed is JsonObject) {
            // Drill into known wrapper fields: content (HTTP), items, data, results
            for (wrapperKey in listOf("content", "items", "data", "results")) {
                val inner = parsed[wrapperKey]
                if (inner is JsonArray && inner.isNotEmpty()) {
                    // Try field extraction on each element in the wrapper array
                    if (inner.size == 1) {
                        val element = inner[0]
                        if (element is JsonObject) {
                            val value = element[field]
                                ?: element.entries.find { it.key.equals(field, ignoreCase = true) }?.value
                            if (value != null) return value
                        }
                    }
                    // Multi-element: collect field from each
                    if (inner.all { it is JsonObject }) {
                        val collected = inner.mapNotNull { element ->
                            val obj = element as JsonObject
                            obj[field] ?: obj.entries.find { it.key.equals(field, ignoreCase = true) }?.value
                        }
                        // Unlike the top-level array case, elements lacking the field are skipped
                        // here, so one matching element out of three still yields a one-item
                        // array.
                        if (collected.isNotEmpty()) return JsonArray(collected)
                    }
                }
            }
            // Fallback: return parsed object only if it's NOT a raw HTTP response.
            if ("statusCode" !in parsed && "method" !in parsed) {
                return parsed
            }
        }

        return null
    }

    /**
     * Unwrap HTTP response body to parsed content.
     * Parses body string as JSON if needed.
     */
    private fun unwrapBody(data: JsonElement): JsonElement? {
        return parseBody(data)
    }

    /** Parse body field from HTTP wrapper, or parse string as JSON. */
    private fun parseBody(data: JsonElement): JsonElement? {
        if (data is JsonObject) {
            // An object with no "body" key is returned itself, so plain data objects pass through
            // unchanged.
            val body = data["body"] ?: return data
            if (body is JsonPrimitive && body.isString) {
                // A body string that is not valid JSON is returned as the raw string primitive,
                // while a bare top-level string that fails to parse yields null.
                return try { Json.parseToJsonElement(body.content) } catch (_: Exception) { body }
            }
            return body
        }
        if (data is JsonPrimitive && data.isString) {
            return try { Json.parseToJsonElement(data.content) } catch (_: Exception) { null }
        }
        return data
    }

    /**
     * Flatten nested child arrays from an array of parent objects.
     * @param parent JsonArray of parent objects (e.g., [{department: "X", positions: [...]}])
     * @param childField Optional field name hint (e.g., "positions"). If null, auto-detect.
     */
    private fun flattenByField(parent: JsonArray, childField: String?): JsonElement? {
        val collected = mutableListOf<JsonElement>()

        for (element in parent) {
            // Non-object parents are skipped, and a named field that is not an array contributes
            // nothing.
            if (element !is JsonObject) continue

            if (childField != null) {
                // Use explicit field name
                val child = element[childField]
                    ?: element.entries.find { it.key.equals(childField, ignoreCase = true) }?.value
                if (child is JsonArray) {
                    collected.addAll(child)
                }
            } else {
                // Auto-detect: find first array-typed field in the element
                for ((_, value) in element) {
                    // Per parent, only the first non-empty array of objects is taken; arrays of
                    // scalars are ignored.
                    if (value is JsonArray && value.isNotEmpty() && value.first() is JsonObject) {
                        collected.addAll(value)
                        break
                    }
                }
            }
        }

        if (collected.isEmpty()) return null

        val fieldName = childField ?: "auto"
        println("[HLW-CODE] Flatten nested '$fieldName': ${parent.size} parents → ${collected.size} items")
        return JsonArray(collected)
    }

    // ==================== MERGE (CODE) ====================

    /**
     * Concatenate arrays from multiple named variables.
     * Pattern: "merge {A} and {B}", "merge {A}, {B}, and {C}" with optional "tag each item with {field}"
     * Input field may contain comma-separated variable names (e.g., "varA, varB").
     */
    fun applyMerge(transform: HlwNode.Transform, context: HlwContext): JsonElement? {
        return try {
            val description = transform.description

            // Priority 1: Build sources from input field
            // input: "deptEmployeesArray, approvedMeetingsArray" → sources list
            val inputField = transform.input
            // Only names that exist in the context count. With fewer than two survivors the
            // description is parsed instead; its names are not checked here and are skipped below
            // if absent.
            val inputSources = inputField?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() && context.variables.containsKey(it) }

            val sources = if (inputSources != null && inputSources.size >= 2) {
                inputSources
            } else {
                // Priority 2: Fall back to description parsing ("merge X and Y")
                parseMergeSources(description) ?: return null
            }

            if (sources.size < 2) return null

            val tagField = tagPattern.find(description)?.groupValues?.get(1)

            // Collect and optionally tag items
            val merged = mutableListOf<JsonElement>()
            for (source in sources) {
                val data = context.variables[source] ?: continue
                // Arrays come from toArray first. Anything else that still parses, such as a plain
                // object, becomes a one-item array, and an unparsable string is skipped.
                val arr = toArray(data) ?: parseBody(data)?.let {
                    if (it is JsonArray) it else JsonArray(listOf(it))
                } ?: continue

                if (tagField != null) {
                    // Tag each item with its source variable ID
                    for (item in arr) {
                        if (item is JsonObject) {
                            val tagged = buildJsonObject {
                                for ((key, value) in item) {
                                    put(key, value)
                                }
                                // Only add if field not already present
                                if (!item.containsKey(tagField)) {
                                    // The tag value is the source variable name. An item that
                                    // already has the tag key keeps its own value.
                                    put(tagField, JsonPrimitive(source))
                                }
                            }
                            merged.add(tagged)
                        } else {
                            merged.add(item)
                        }
                    }
                } else {
                    merged.addAll(arr)
                }
            }

            // Returns null rather than an empty array when every source was missing or unreadable.
            if (merged.isEmpty()) return null

            val tagInfo = if (tagField != null) " (tagged: $tagField)" else ""
            println("[HLW-CODE] Merge: ${sources.joinToString(" + ")} → ${merged.size} items$tagInfo")
            JsonArray(merged)
        } catch (e: Exception) {
            println("[HLW-CODE] tryMerge failed for '${transform.id}': ${e.message}")
            null
        }
    }

    /**
     * Parse merge source variable names from the description.
     * Handles: "merge X and Y", "merge X, Y, and Z"
     */
    private fun parseMergeSources(description: String): List<String>? {
        // Try "merge X, Y, and Z" pattern first
        val listMatch = mergeListPattern.find(description)
        if (listMatch != null) {
            val first = listMatch.groupValues[1].split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val last = listMatch.groupValues[2].trim()
            return first + last
        }

        // Try simple "merge X and Y" pattern
        val pairMatch = mergePairPattern.find(description)
        if (pairMatch != null) {
            return listOf(pairMatch.groupValues[1], pairMatch.groupValues[2])
        }

        return null
    }

    // ==================== COMPUTE (CODE) ====================

    /**
     * Pattern-based structured computation on JsonArray inputs.
     * Handles: limit/top/first N, aggregate by/summing, sort by,
     *          filter where, select fields.
     */
    fun applyCompute(transform: HlwNode.Transform, context: HlwContext): JsonElement? {
        return try {
            val inputVar = transform.input ?: return null
            val inputData = context.variables[inputVar] ?: return null
            val inputArray = toArray(inputData) ?: return null
            val desc = transform.description

            // "top N" / "first N" / "limit N" — works regardless of hint
            val topN = limit(inputArray, desc)
            // The limit runs before the hint dispatch and returns at once, so "sort by score and
            // take top 5" yields the first 5 items in input order without sorting.
            if (topN != null) return topN

            // Try hint-based dispatch first
            val result = when (transform.hint) {
                TransformHint.AGGREGATE -> aggregate(inputArray, desc)
                TransformHint.SORT -> sort(inputArray, desc)
                TransformHint.FILTER -> filter(inputArray, desc, context)
                TransformHint.MAP -> mapFields(inputArray, desc)
                else -> {
                    // Fallback: try pattern matching regardless of hint
                    val descLower = desc.lowercase()
                    when {
                        descLower.contains("aggregate") -> aggregate(inputArray, desc)
                        descLower.contains("sort") -> sort(inputArray, desc)
                        descLower.contains("filter") -> filter(inputArray, desc, context)
                        selectPattern.containsMatchIn(desc) -> mapFields(inputArray, desc)
                        else -> null
                    }
                }
            }
            result
        } catch (e: Exception) {
            println("[HLW-CODE] tryCompute failed for '${transform.id}': ${e.message}")
            null
        }
    }

    /**
     * Resolve data to a JsonArray.
     * - JsonArray of arrays → flatten one level (e.g., [[items],[items]] → [items])
     * - Any other JsonArray → use as-is
     * - JsonObject with non-empty content/items/data/results array → extract that array
     * - JsonObject with any non-empty array of objects → return first found
     * - Otherwise → null
     */
    fun toArray(data: JsonElement): JsonArray? {
        // String body (from unresolved HTTP templates) → parse first
        val resolved = parseBody(data) ?: return null

        // An array is flattened one level only when every element is itself an array; a mixed
        // array is returned unchanged. Empty wrapper arrays are skipped, so an object whose only
        // array is empty yields null.
        when (resolved) {
            is JsonArray -> {
                // Check if this is an array of arrays
                if (resolved.isNotEmpty() && resolved.all { it is JsonArray }) {
                    val flattened = mutableListOf<JsonElement>()
                    for (inner in resolved) {
                        flattened.addAll(inner.jsonArray)
                    }
                    return JsonArray(flattened)
                }
                return resolved
            }
            is JsonObject -> {
                // Known wrapper fields first
                val wrapper = resolved
                for (key in listOf("content", "items", "data", "results")) {
                    val field = wrapper[key]
                    if (field is JsonArray && field.isNotEmpty()) return field
                }
                // Fallback: find ANY array field, return first non-empty
                for ((key, value) in wrapper) {
                    // Without a known wrapper key, only an array whose first element is an object
                    // qualifies. Arrays of strings or numbers are ignored.
                    if (value is JsonArray && value.isNotEmpty() &&
                        value.first() is JsonObject
                    ) {
                        println("[HLW-CODE] flattenToArray: found array in field '$key' (${value.size} items)")
                        return value
                    }
                }
                return null
            }
            else -> return null
        }
    }

    private fun aggregate(inputArray: JsonArray, description: String): JsonElement? {
        val match = aggregatePattern.find(description) ?: return null
        val groupByField = match.groupValues[1]   // "department"
        // The output key is "total" plus the capitalised sum field: "summing amount" gives
        // "totalAmount", while "summing totalSales" keeps "totalSales".
        val sumField = match.groupValues[2]        // "amount" or "score"

        // Compute total field name: "summing amount" → "totalAmount"
        val totalField = if (sumField.startsWith("total", ignoreCase = true)) sumField
            else "total${sumField.replaceFirstChar { it.uppercase() }}"

        // Detect nested items: if input items don't contain groupByField,
        // check if they have nested arrays (e.g., positions[], meetings[]) containing it
        val items = resolveNestedItems(inputArray, groupByField)

        // Group items by field value
        val groups = mutableMapOf<String, MutableList<JsonObject>>()
        for (item in items) {
            if (item !is JsonObject) continue
            // Items without the group field are gathered under "unknown". Values group by their
            // text, so 5 and "5" share a group.
            val fieldValue = findValue(item, groupByField)?.let { valueAsText(it) } ?: "unknown"
            // mutableMapOf keeps insertion order, so groups come out in the order their first item
            // appears.
            groups.getOrPut(fieldValue) { mutableListOf() }.add(item)
        }

        // Build aggregated results
        val result = groups.map { (fieldValue, groupItems) ->
            val sum = groupItems.sumOf { item ->
                findValue(item, sumField)?.jsonPrimitive?.doubleOrNull ?: 0.0
            }
            // Build aggregated object: first item's other fields + group key + total
            val first = groupItems.first()
            // Missing or non-numeric sum values count as 0, and a sum value that is an object or
            // array throws, which applyCompute turns into null. Only string and numeric primitives
            // of the group's first item are copied, never the summed field; booleans, nulls,
            // arrays and objects are dropped.
            // [{dept:"A",amount:10},{dept:"A",amount:20.5},{dept:"B",amount:5}] gives
            // [{dept:"A",totalAmount:30.5},{dept:"B",totalAmount:5}].
            buildJsonObject {
                for ((key, value) in first) {
                    if (key != sumField && value is JsonPrimitive && value.isString) {
                        put(key, value)
                    } else if (key != sumField && value is JsonPrimitive &&
                        (value.intOrNull != null || value.longOrNull != null || value.doubleOrNull != null)) {
                        put(key, value)
                    }
                }
                // Add total field (preserve integer type)
                if (sum == sum.toLong().toDouble()) {
                    // A whole-number sum is written as a long, so 30.0 becomes 30; 30.5 stays a
                    // double.
                    put(totalField, JsonPrimitive(sum.toLong()))
                } else {
                    put(totalField, JsonPrimitive(sum))
                }
            }
        }

        println("[HLW-CODE] Aggregate: ${items.size} items → ${result.size} groups by '$groupByField' summing '$sumField'")
        return JsonArray(result)
    }

    /**
     * Resolve nested items from parent objects.
     * If the first item doesn't contain [fieldName], collect every non-empty
     * array-valued field whose first element contains [fieldName] and use
     * those nested arrays as the actual item list.
     *
     * Example: [{name:"A", positions:[{department:"A",...}]}, ...]
     *       → [{department:"A",...}, ...]
     */
    private fun resolveNestedItems(items: JsonArray, fieldName: String): JsonArray {
        if (items.isEmpty()) return items

        // Check if items already have the field directly
        val firstItem = items.firstOrNull()
        // Only the first item is checked, using findValue's loose matching. Nested arrays are then
        // detected by an exact key on their first child, and children from every such array of
        // every parent are combined.
        if (firstItem is JsonObject && findValue(firstItem, fieldName) != null) {
            return items // Items are already flat — no nesting
        }

        // Check if items have nested arrays containing the field
        val flattened = mutableListOf<JsonElement>()
        for (item in items) {
            if (item !is JsonObject) continue
            for ((_, value) in item) {
                if (value is JsonArray && value.isNotEmpty()) {
                    val firstChild = value.firstOrNull()
                    if (firstChild is JsonObject && firstChild.containsKey(fieldName)) {
                        // Found nested array with the target field — use it as item list
                        flattened.addAll(value)
                    }
                }
            }
        }

        return if (flattened.isNotEmpty()) {
            println("[HLW-CODE] Resolved nested items: ${items.size} parents → ${flattened.size} child items (field: '$fieldName')")
            JsonArray(flattened)
        } else {
            items // No nesting found — return as-is
        }
    }

    private fun valueAsText(element: JsonElement): String {
        return if (element is JsonPrimitive) element.content else element.toString()
    }

    private fun sort(inputArray: JsonArray, description: String): JsonElement? {
        val match = sortPattern.find(description) ?: return null
        val field = match.groupValues[1]
        // Without an explicit direction the sort is descending.
        val direction = match.groupValues[2].ifEmpty { "descending" }

        // Validate field exists in data before sorting
        val firstItem = inputArray.firstOrNull() as? JsonObject
        // Only the first item is checked; other items missing the field sort as 0.0. An empty
        // array skips the check.
        if (firstItem != null && findValue(firstItem, field) == null) {
            println("[HLW-CODE] Sort SKIPPED: field '$field' not found in data. Available: ${firstItem.keys}")
            return null
        }

        // Non-numeric and missing values all compare as 0.0, and sortedWith is stable, so items
        // with string values keep their input order.
        val sorted = inputArray.sortedWith(Comparator { a, b ->
            compareByField(direction.equals("ascending", ignoreCase = true), field, a, b)
        })

        println("[HLW-CODE] Sort: ${inputArray.size} items by '$field' $direction")
        return JsonArray(sorted)
    }

    fun filter(inputArray: JsonArray, description: String, context: HlwContext? = null): JsonElement? {
        // 1. Cross-reference filter: "whose {field} exists in {variable}"
        if (context != null) {
            // A "whose ... in {var}" clause takes precedence. If its variable is absent,
            // unreadable or yields no values, the comparison filter below is tried instead.
            val crossRefResult = crossRefFilter(inputArray, description, context)
            if (crossRefResult != null) return crossRefResult
        }

        // 2. Standard comparison filter: "where field op value"
        val match = filterPattern.find(description) ?: return null
        // The field may hold one dot for a nested path, as in "filter where stats.score >= 10".
        val field = match.groupValues[1]
        val operator = match.groupValues[2]
        // Surrounding single or double quotes are removed, so "status = 'open'" compares against
        // open.
        val rawValue = match.groupValues[3].trim()
            .removeSurrounding("\"").removeSurrounding("'")

        // Items without the field are dropped. When nothing passes, the result is an empty array
        // rather than null.
        val filtered = inputArray.filter { item ->
            if (item !is JsonObject) return@filter false
            val fieldValue = findValue(item, field) ?: return@filter false
            matchesCondition(fieldValue, operator, rawValue)
        }

        println("[HLW-CODE] Filter: ${inputArray.size} items → ${filtered.size} where '$field' $operator '$rawValue'")
        return JsonArray(filtered)
    }

    /**
     * Cross-reference filter: filters array items by checking if a field value
     * exists in another variable's collected values.
     * Pattern: "whose {fieldName} exists/appears/is in {variableName}"
     *
     * Example: filter employees whose positionId exists in {relevantPositions}
     *   → collect id values from relevantPositions → filter employees by those IDs
     */
    private fun crossRefFilter(
        inputArray: JsonArray, description: String, context: HlwContext
    ): JsonElement? {
        val match = whosePattern.find(description) ?: return null
        val fieldName = match.groupValues[1]
        val refVarName = match.groupValues[2]

        // Look up reference variable in context
        val refData = context.variables[refVarName] ?: return null
        val refArray = toArray(refData) ?: return null

        // Collect distinct "id" values (or fieldName values) from the reference array
        val refValues = mutableSetOf<String>()
        for (refItem in refArray) {
            if (refItem is JsonObject) {
                // An exact "id" key on the reference item wins over the named field, so
                // "positionId in {relevantPositions}" compares against each position's id.
                val valueKey = refItem["id"]?.let { valueAsText(it) }
                    ?: findValue(refItem, fieldName)?.let { valueAsText(it) }
                if (valueKey != null) refValues.add(valueKey)
            }
        }

        if (refValues.isEmpty()) return null

        // Filter input array: keep items whose fieldName value is in refValues
        val filtered = inputArray.filter { item ->
            if (item !is JsonObject) return@filter false
            // Values are compared as text, so reference ids [7, 9] keep items whose positionId is
            // 7, 9, "7" or "9".
            val fieldValue = findValue(item, fieldName)?.let { valueAsText(it) }
            fieldValue != null && refValues.contains(fieldValue)
        }

        println("[HLW-CODE] CrossRef Filter: ${inputArray.size} items → ${filtered.size} where '$fieldName' in $refVarName (${refValues.size} refs)")
        return JsonArray(filtered)
    }

    private fun limit(inputArray: JsonArray, description: String): JsonElement? {
        val match = topPattern.find(description) ?: return null
        // A number too large for Int throws here; applyCompute catches it and returns null.
        val n = match.groupValues[1].toInt()
        if (n <= 0) return null
        // A limit at least as large as the array returns the same array instance.
        if (n >= inputArray.size) {
            println("[HLW-CODE] Limit: ${inputArray.size} items ≤ top $n, returning as-is")
            return inputArray
        }
        println("[HLW-CODE] Limit: ${inputArray.size} items → top $n")
        return JsonArray(inputArray.take(n))
    }

    private fun mapFields(inputArray: JsonArray, description: String): JsonElement? {
        val match = selectPattern.find(description) ?: return null
        val fields = match.groupValues[1].split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (fields.isEmpty()) return null

        // Keys are matched exactly, without findValue's loose matching. Missing fields are left
        // out and non-object items pass through unchanged.
        val mapped = inputArray.map { item ->
            if (item !is JsonObject) return@map item
            buildJsonObject {
                for (field in fields) {
                    item[field]?.let { put(field, it) }
                }
            }
        }

        println("[HLW-CODE] Map: selected ${fields.size} fields (${fields.joinToString()}) from ${inputArray.size} items")
        return JsonArray(mapped)
    }

    // ==================== COMPUTE Helpers ====================

    /**
     * Find a field value in a JsonObject, matching case-insensitively.
     * Also tries camelCase/snake_case normalized keys and "total" prefixed forms.
     */
    private fun findValue(obj: JsonObject, field: String): JsonElement? {
        // Dot-notation support (e.g., "address.city")
        if (field.contains('.')) {
            // Dot paths use exact, case-sensitive keys at every level and none of the fallbacks
            // below.
            var current: JsonElement = obj
            for (part in field.split('.')) {
                val jObj = current as? JsonObject ?: return null
                current = jObj[part] ?: return null
            }
            return current
        }

        // 1. Case-sensitive first
        obj[field]?.let { return it }
        // 2. Case-insensitive exact match
        for ((key, value) in obj) {
            if (key.equals(field, ignoreCase = true)) return value
        }
        // 3. camelCase/snake_case normalized matching (avgVisitDuration ↔ avg_visit_duration)
        val normalizedField = normalizeKey(field)
        for ((key, value) in obj) {
            // "userID" and "user_id" both normalize to "userid", as do "avgVisitDuration" and
            // "avg_visit_duration".
            if (normalizeKey(key) == normalizedField) return value
        }
        // 4. "totalX" → "x" (lowercase first char) — common aggregate output naming
        val fieldLower = field.lowercase()
        // "totalAmount" is also looked up as "amount", and "amount" as "totalAmount". A bare
        // "total" is too short to strip and is tried as "totalTotal".
        if (fieldLower.startsWith("total") && fieldLower.length > 5) {
            val stripped = field.substring(5)
            val camel = stripped.replaceFirstChar { it.lowercase() }
            obj[camel]?.let { return it }
            for ((key, value) in obj) {
                if (key.equals(camel, ignoreCase = true)) return value
            }
        } else {
            // "x" → "totalX" (uppercase first char) — reverse direction
            val pascal = field.replaceFirstChar { it.uppercase() }
            val totalForm = "total$pascal"
            obj[totalForm]?.let { return it }
            for ((key, value) in obj) {
                if (key.equals(totalForm, ignoreCase = true)) return value
            }
        }
        // 5. Nested object search: if obj has a JsonObject child that contains the field,
        //    return it (enables "sort by score" when score is inside stats: {...})
        for ((_, value) in obj) {
            // Only one level deep and without the total-prefix mapping; the first child object
            // holding the field wins.
            if (value is JsonObject) {
                val found = value[field]
                if (found != null) return found
                for ((k, v) in value) {
                    if (k.equals(field, ignoreCase = true)) return v
                    if (normalizeKey(k) == normalizedField) return v
                }
            }
        }

        return null
    }

    /**
     * Normalize key for matching: lowercase with underscores removed.
     * "avgVisitDuration" → "avgvisitduration"
     * "avg_visit_duration" → "avgvisitduration"
     */
    private fun normalizeKey(key: String): String {
        // First: insert underscore before uppercase letters (camelCase → snake_case)
        val snake = key.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
        // Second: normalize to consistent form (split on _ and rejoin)
        return snake.split("_").joinToString("") { it.lowercase() }
    }

    private fun matchesCondition(element: JsonElement, op: String, rawValue: String): Boolean {
        val prim = element as? JsonPrimitive ?: return false

        // doubleOrNull reads string content too, so a string "42" compares numerically against 40.
        val numVal = prim.doubleOrNull
        val compVal = rawValue.toDoubleOrNull()
        if (numVal != null && compVal != null) {
            return when (op) {
                ">=" -> numVal >= compVal
                "<=" -> numVal <= compVal
                ">" -> numVal > compVal
                "<" -> numVal < compVal
                "=" -> numVal == compVal
                "!=" -> numVal != compVal
                else -> false
            }
        }

        // String comparison
        val strVal = prim.content
        // Text supports only = and !=, case-insensitively; ordering operators on text are always
        // false. A JSON null has content "null", so "= null" matches it.
        return when (op) {
            "=" -> strVal.equals(rawValue, ignoreCase = true)
            "!=" -> !strVal.equals(rawValue, ignoreCase = true)
            else -> false
        }
    }

    private fun compareByField(ascending: Boolean, field: String, a: JsonElement?, b: JsonElement?): Int {
        // Missing or non-numeric values count as 0.0. A value that is an object or array throws,
        // which applyCompute catches and turns into null.
        val aVal = (a as? JsonObject)?.let { findValue(it, field) }?.jsonPrimitive?.doubleOrNull ?: 0.0
        val bVal = (b as? JsonObject)?.let { findValue(it, field) }?.jsonPrimitive?.doubleOrNull ?: 0.0
        return if (ascending) aVal.compareTo(bVal) else bVal.compareTo(aVal)
    }
}
