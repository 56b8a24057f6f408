package io.soltemex.execution.impl

import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties

/**
 * Pool 없이 요청마다 DriverManager 로 새 connection 을 여는 Provider (연결 테스트용).
 */
class SimpleConnectionProvider(
    private val url: String,
    private val username: String? = null,
    private val password: String? = null
) : DbConnectionProvider {

    override fun getConnection(connectionId: String?): Connection {
        val props = Properties()
        username?.let { props["user"] = it }
        password?.let { props["password"] = it }
        return DriverManager.getConnection(url, props)
    }

    override fun releaseConnection(connection: Connection) {
        if (!connection.isClosed) connection.close()
    }
}
