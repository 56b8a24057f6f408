package io.soltemex.platform

import io.soltemex.execution.impl.SimpleConnectionProvider
import java.sql.DriverManager

/** A fresh database on the local MariaDB (root, no password) for one test class. */
object TestDatabase {
    fun fresh(name: String): SimpleConnectionProvider {
        DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=root").use { c ->
            c.createStatement().use { it.execute("DROP DATABASE IF EXISTS $name"); it.execute("CREATE DATABASE $name") }
        }
        return SimpleConnectionProvider("jdbc:mysql://127.0.0.1:3306/$name", "root", null)
    }
}
