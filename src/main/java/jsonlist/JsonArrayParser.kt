/*
 * Turns an org.json array into a Kotlin list, with nested arrays and objects becoming lists and
 * maps.
 */
package jsonlist

import org.json.JSONArray

object JsonArrayParser {
    fun parse(array: JSONArray): List<Any?> = array.toList()
}
