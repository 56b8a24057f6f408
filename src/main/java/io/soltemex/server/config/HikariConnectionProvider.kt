/*
 * Provides JDBC connections from a HikariCP pool through the DbConnectionProvider interface. The
 * constructor builds and starts the pool at once, picking a driver class from the URL text.
 * Connections borrowed with getConnection go back to the pool through releaseConnection. close
 * shuts the whole pool down and should come after all connections are released.
 */
package io.soltemex.server.config

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.Connection

/**
 * HikariCP 기반 DB Connection Provider.
 */
class HikariConnectionProvider(
    url: String,
    username: String? = null,
    password: String? = null,
    maxPoolSize: Int = 10,
    minimumIdle: Int = 2
) : DbConnectionProvider {

    /**
     * This single pool is created in init and owned by this instance until close.
     */
    private val dataSource: HikariDataSource

    init {
        val config = HikariConfig().apply {
            jdbcUrl = url
            username?.let { this.username = it }
            password?.let { this.password = it }
            maximumPoolSize = maxPoolSize
            this.minimumIdle = minimumIdle
            // All three timeouts are in milliseconds, and a connection is retired after at most 10
            // minutes even while it is busy being reused.
            connectionTimeout = 10_000        // 10초
            idleTimeout = 300_000             // 5분
            maxLifetime = 600_000             // 10분
            poolName = "soltemex-platform"
            // 드라이버 자동 감지
            when {
                url.contains(":mysql:") -> "com.mysql.cj.jdbc.Driver"
                url.contains(":postgresql:") -> "org.postgresql.Driver"
                url.contains(":oracle:") -> "oracle.jdbc.OracleDriver"
                url.contains(":sqlserver:") -> "com.microsoft.sqlserver.jdbc.SQLServerDriver"
                else -> null  // HikariCP가 jdbcUrl에서 자동 감지
            }?.let { driverClassName = it }
        }
        // Creating the data source opens the pool right away, so a bad URL or an unreachable
        // database can fail in the constructor.
        dataSource = HikariDataSource(config)
        // Logs at most the first 80 characters of the URL.
        println("[POOL] HikariCP initialized: pool=$maxPoolSize idle=$minimumIdle url=${url.take(80)}")
    }

    /**
     * connectionId is ignored, and every caller draws from the same pool, waiting up to 10 seconds
     * for a free connection.
     */
    override fun getConnection(connectionId: String?): Connection {
        return dataSource.connection
    }

    override fun releaseConnection(connection: Connection) {
        // Closing a pooled connection returns it to the pool, and the isClosed check skips
        // connections that are already closed.
        if (!connection.isClosed) connection.close()
    }

    override fun close() {
        // The check makes repeated close calls harmless, so the message is logged only once.
        if (!dataSource.isClosed) {
            dataSource.close()
            println("[POOL] HikariCP closed")
        }
    }
}
