/*
 * Wraps plain values so that Database can pick the JDBC getter and setter by class; RemoveMode
 * chooses delete's condition.
 */
package sqlite

class SqlLong(val value: Long)

class SqlInt(val value: Int)

class SqlString(val value: String)

class SqlStringOrNull(val value: String?)

class SqlBoolean(val value: Boolean)

/** JEST_ONE deletes the rows that match, EXCEPT_ONE every row but those. */
enum class RemoveMode {
    JEST_ONE,
    EXCEPT_ONE,
}
