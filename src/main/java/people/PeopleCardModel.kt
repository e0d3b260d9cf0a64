/*
 * Maps a people card to and from its row. properties is a parsed view of json rather than a
 * column, so updateData rebuilds it on every read and only json reaches the table.
 */
package people

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.ModelColumnValue
import com.eltenix.analytics.internal.storage.column
import jsonmap.JsonMapParser
import org.json.JSONArray
import sqlite.SqlBoolean
import sqlite.SqlLong
import sqlite.SqlString

/** properties is parsed from json, which is what is stored; changedKeys is stored as a JSON array. */
data class PeopleCardModel(
    override var idKey: Long,
    var userId: Long,
    var json: String,
    var properties: Map<String, Any?>,
    var changedKeys: List<String>,
    var updated: Boolean,
    var cleared: Boolean,
) : DbModel() {
    /**
     * Writes json as it stands, so a change made only to properties is never stored; changedKeys
     * listOf("a") is stored as ["a"].
     */
    override fun toList() = listOf(
        ModelColumnValue("userId", SqlLong(userId)),
        ModelColumnValue("json", SqlString(json)),
        ModelColumnValue("changedKeys", SqlString(JSONArray(changedKeys).toString())),
        ModelColumnValue("updated", SqlBoolean(updated)),
        ModelColumnValue("cleared", SqlBoolean(cleared)),
    )

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        userId = (list.column("userId") as SqlLong).value
        json = (list.column("json") as SqlString).value
        properties = JsonMapParser.parse(json)
        // Each element is cast to String, so a number in the stored array would throw
        // ClassCastException.
        changedKeys = JSONArray((list.column("changedKeys") as SqlString).value).map { it as String }
        updated = (list.column("updated") as SqlBoolean).value
        cleared = (list.column("cleared") as SqlBoolean).value
    }
}
