package io.soltemex.server.routes

/**
 * 정렬 키: HTTP method 우선순위.
 *
 * 우선순위 표에 없는 method는 99로 맨 뒤에 배치.
 */
internal val MethodSortKey: (ApiCatalogEntry) -> Comparable<*> = { entry ->
    ApiProbe.methodOrder[entry.method] ?: 99
}
