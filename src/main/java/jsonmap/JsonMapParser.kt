/*
 * Parses JSON object text into a Kotlin map, converting nested values; text that is not an object
 * throws JSONException.
 */
package jsonmap

import org.json.JSONObject

object JsonMapParser {
    fun parse(json: String): Map<String, Any?> = JSONObject(json).toMap()
}
