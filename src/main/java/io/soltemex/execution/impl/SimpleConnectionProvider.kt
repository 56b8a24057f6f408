package io.soltemex.execution.impl

import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/**
 * Pool 없이 요청마다 DriverManager 로 새 connection 을 여는 Provider (연결 테스트용).
 * 돌려받지 못한 connection 은 [close] 가 닫는다.
 */
class SimpleConnectionProvider(
    private val url: String,
    private val username: String? = null,
    private val password: String? = null
) : DbConnectionProvider {

    private val open = ConcurrentHashMap.newKeySet<Connection>()

    override fun getConnection(connectionId: String?): Connection {
        val props = Properties()
        username?.let { props["user"] = it }
        password?.let { props["password"] = it }
        return DriverManager.getConnection(url, props).also { open.add(it) }
    }

    override fun releaseConnection(connection: Connection) {
        open.remove(connection)
        if (!connection.isClosed) connection.close()
    }

    override fun close() {
        open.toList().forEach { releaseConnection(it) }
    }
}
