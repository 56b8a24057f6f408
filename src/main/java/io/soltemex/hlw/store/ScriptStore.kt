package io.soltemex.hlw.store

import java.sql.SQLException

/**
 * 스크립트 라이브러리 저장소 인터페이스.
 */
interface ScriptStore {

    /**
     * 스크립트를 저장한다.
     * @param entry 저장할 라이브러리 항목
     */
    fun save(entry: LibraryEntry)

    /**
     * 저장된 스크립트의 카탈로그 문자열을 만든다.
     * @param filter 선택적 필터 (null이면 지정 없음)
     */
    fun buildCatalog(filter: String? = null): String?

    /**
     * 입력된 이름을 저장된 이름으로 정규화한다. 없으면 null.
     */
    fun resolveName(name: String?): String?

    /**
     * 이름으로 스크립트를 검색한다.
     * @param name 정규화된 이름
     * @return 매칭된 항목 또는 null
     */
    @Throws(SQLException::class)
    fun findByName(name: String): LibraryEntry?

    /**
     * 저장된 스크립트 수.
     */
    fun count(): Int

    /**
     * 모든 스크립트를 제거한다.
     */
    @Throws(SQLException::class)
    fun clear()

    /**
     * 스크립트 목록을 반환한다.
     *
     * @param namePrefix 이름 prefix 필터 (null이면 지정 없음)
     *
     * 기본 구현: 빈 목록.
     */
    @Throws(SQLException::class)
    fun listAll(namePrefix: String? = null): List<LibraryEntry> = emptyList()
}
