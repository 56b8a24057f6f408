package io.soltemex.execution.impl

import java.sql.Connection

/**
 * DB Connection Provider.
 *
 * Store 들이 connection 을 빌리고 돌려주는 통로. connectionId 는 호출처 표시용(null 허용).
 */
interface DbConnectionProvider : AutoCloseable {

    /** connection 1개를 빌린다. */
    fun getConnection(connectionId: String?): Connection

    /** getConnection 으로 빌린 connection 을 돌려준다. */
    fun releaseConnection(connection: Connection)

    /** provider 가 쥔 자원(pool, 열린 connection)을 닫는다. */
    override fun close()
}
