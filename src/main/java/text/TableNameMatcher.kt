/*
 * Compares table names ignoring case, so "Projects" matches "projects".
 */
package text

/** SQLite table names ignore case, and so does this. */
object TableNameMatcher {
    fun matches(name: String, tableName: String) = name.equals(tableName, ignoreCase = true)
}
