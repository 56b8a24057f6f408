package io.soltemex.sandbox

import com.mysql.cj.jdbc.MysqlDataSource
import io.soltemex.platform.TestDatabase
import kotlin.test.Test
import kotlin.test.assertEquals

/** The script records in MariaDB (database soltemex_t_script_repository). */
class JdbcScriptRepositoryTest {

    private val repository = JdbcScriptRepository(MysqlDataSource().apply {
        TestDatabase.fresh(DB).close()
        setURL("jdbc:mysql://127.0.0.1:3306/$DB")
        user = "root"
    })

    @Test
    fun `the existence check finds a script by name and project and leaves it unapproved`() {
        repository.save(ScriptRecord(scriptId = "s-1", name = "backup", filename = "backup.sh", fileHash = "h1",
            projectId = 7, ownerUserId = 1, createdAt = 1, updatedAt = 1))
        assertEquals(true to false, repository.existsByNameAndProject("backup", 7) to repository.existsByNameAndProject("backup", 8))
        assertEquals(false, repository.findById("s-1")!!.approved)
    }

    private companion object {
        const val DB = "soltemex_t_script_repository"
    }
}
