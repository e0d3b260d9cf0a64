/*
 * Parses the conditions column's JSON object text into a Map by passing it to JsonMapParser.
 */
package abtest

import jsonmap.JsonMapParser

object ConditionParser {
    fun parse(conditions: String) = JsonMapParser.parse(conditions)
}
