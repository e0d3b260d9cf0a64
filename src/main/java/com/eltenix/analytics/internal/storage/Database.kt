/*
 * Runs the IDatabase calls as SQL over one JDBC connection that stays open for the object's life.
 * Each call builds its SQL text from column names, then prepare binds the wrapped values to the ?
 * placeholders in list order, so the name list and the value list must line up. A where-list
 * becomes its "name = ?" terms joined with AND, or the always-true 1 when the list is empty.
 */
package com.eltenix.analytics.internal.storage

import sqlite.RemoveMode
import sqlite.SqlBoolean
import sqlite.SqlInt
import sqlite.SqlLong
import sqlite.SqlString
import sqlite.SqlStringOrNull
import java.sql.DriverManager
import java.sql.PreparedStatement
import kotlin.reflect.KClass

/**
 * IDatabase over SQLite through JDBC, at a URL such as "jdbc:sqlite:analytics.db" or
 * "jdbc:sqlite::memory:". Opening it creates the tables of schema.sql.
 */
class Database(url: String) : IDatabase {
    /**
     * With ":memory:" the data lives only as long as this one connection.
     */
    private val connection = DriverManager.getConnection(url)

    init {
        // Splits the schema on ";" and executes each non-blank piece, so every table exists before
        // the first call.
        connection.createStatement().use { statement ->
            javaClass.getResource("/schema.sql")!!.readText().split(";")
                .filter { it.isNotBlank() }
                .forEach { statement.execute(it) }
        }
    }

    /** Reads each row column by column, the column at each position as the type at that position. */
    override fun select(
        tableName: String,
        selectParameter: List<KClass<*>>,
        whereValues: List<ModelColumnValue<Any?>>,
    ): List<List<ModelColumnValue<Any?>>> {
        val rows = ArrayList<List<ModelColumnValue<Any?>>>()
        // A where-list [_id = 2] gives SELECT * FROM projects WHERE _id = ?, bound to 2.
        // selectParameter decides how many leading columns are read and with which getter.
        prepare("SELECT * FROM $tableName WHERE ${condition(whereValues)}", whereValues).use { statement ->
            val result = statement.executeQuery()
            while (result.next()) {
                rows.add(selectParameter.mapIndexed { index, type ->
                    val column = index + 1
                    ModelColumnValue(
                        result.metaData.getColumnName(column),
                        when (type) {
                            // The class at each position picks the getter; a class matched by none
                            // of these four is read with getBoolean as SqlBoolean.
                            SqlLong::class -> SqlLong(result.getLong(column))
                            SqlInt::class -> SqlInt(result.getInt(column))
                            SqlString::class -> SqlString(result.getString(column))
                            SqlStringOrNull::class -> SqlStringOrNull(result.getString(column))
                            else -> SqlBoolean(result.getBoolean(column))
                        }
                    )
                })
            }
        }
        return rows
    }

    override fun insert(tableName: String, values: List<ModelColumnValue<Any?>>): Long {
        // Project "shop" gives INSERT INTO projects (name) VALUES (?) RETURNING _id.
        val sql = "INSERT INTO $tableName (${values.joinToString { it.name }}) " +
                "VALUES (${values.joinToString { "?" }}) RETURNING _id"
        // RETURNING makes the insert yield a result row, hence executeQuery; next moves onto that
        // row and getLong(1) reads the new _id.
        return prepare(sql, values).use { statement ->
            statement.executeQuery().run {
                next()
                getLong(1)
            }
        }
    }

    override fun update(
        tableName: String,
        whereValues: List<ModelColumnValue<Any?>>,
        values: List<ModelColumnValue<Any?>>,
    ): Int {
        // The SET placeholders come first, so values are bound before whereValues: UPDATE projects
        // SET name = ? WHERE _id = ? binds "game 2", then 2. The result is the count of changed
        // rows.
        val sql = "UPDATE $tableName SET ${values.joinToString { "${it.name} = ?" }} WHERE ${condition(whereValues)}"
        return prepare(sql, values + whereValues).use { it.executeUpdate() }
    }

    /** JEST_ONE deletes the rows that match whereValues, EXCEPT_ONE every other row. */
    override fun delete(tableName: String, whereValues: List<ModelColumnValue<Any?>>, removeMode: RemoveMode): Int {
        val condition = condition(whereValues)
        // EXCEPT_ONE negates the condition, so [_id = 3] over rows 1 to 3 deletes rows 1 and 2.
        // With an empty where-list, NOT (1) deletes nothing.
        val where = if (removeMode == RemoveMode.JEST_ONE) condition else "NOT ($condition)"
        return prepare("DELETE FROM $tableName WHERE $where", whereValues).use { it.executeUpdate() }
    }

    /** An empty where-list matches every row. */
    private fun condition(whereValues: List<ModelColumnValue<Any?>>) =
        if (whereValues.isEmpty()) "1" else whereValues.joinToString(" AND ") { "${it.name} = ?" }

    /**
     * Parameters are bound at index + 1 because JDBC counts them from 1. Each wrapper is unwrapped
     * for setObject, and any other value is bound as it stands; callers close the statement with
     * use.
     */
    private fun prepare(sql: String, values: List<ModelColumnValue<Any?>>): PreparedStatement {
        val statement = connection.prepareStatement(sql)
        values.forEachIndexed { index, column ->
            val value = when (val sqlValue = column.value) {
                is SqlLong -> sqlValue.value
                is SqlInt -> sqlValue.value
                is SqlString -> sqlValue.value
                is SqlStringOrNull -> sqlValue.value
                is SqlBoolean -> sqlValue.value
                else -> sqlValue
            }
            statement.setObject(index + 1, value)
        }
        return statement
    }
}
