/*
 * Maps three A/B-test models to and from table rows. toList gives every column but _id as a sqlite
 * wrapper in table order, and updateData reads the same names back, so the two must agree on each
 * column's name and wrapper class. Nested values (country, parameters, conditions, involvement)
 * travel as JSON text: org.json writes them, and org.json or the JSON parsers read them back.
 */
package abtest

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.ModelColumnValue
import com.eltenix.analytics.internal.storage.column
import jsonlist.JsonArrayParser
import org.json.JSONArray
import org.json.JSONObject
import properties.CountryInfo
import sqlite.SqlBoolean
import sqlite.SqlLong
import sqlite.SqlString
import sqlite.SqlStringOrNull

/**
 * Not a DbModel: it is kept only as the JSON text of AbTestExperimentStateModel.involvement.
 */
data class EventExperimentInfo(val id: Long, val group: String)

/** userProperties is stored as {"country": …}, or null. */
data class AbTestProjectModel(
    override var idKey: Long,
    var projectId: Long,
    var version: Long,
    var userProperties: CountryInfo?,
) : DbModel() {
    /**
     * A null userProperties is written as SQL NULL, not as JSON text, while CountryInfo("DE") is
     * written as {"country":"DE"}.
     */
    override fun toList() = listOf(
        ModelColumnValue("projectId", SqlLong(projectId)),
        ModelColumnValue("version", SqlLong(version)),
        ModelColumnValue(
            "userProperties",
            SqlStringOrNull(userProperties?.let { JSONObject().put("country", it.country).toString() })
        ),
    )

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        projectId = (list.column("projectId") as SqlLong).value
        version = (list.column("version") as SqlLong).value
        // NULL reads back as null; any other text must be an object with a string "country",
        // because getString throws JSONException without one.
        userProperties = (list.column("userProperties") as SqlStringOrNull).value?.let {
            CountryInfo(JSONObject(it).getString("country"))
        }
    }
}

/** parameters is stored as a JSON array, conditions as a JSON object. */
data class AbTestExperimentModel(
    override var idKey: Long,
    var projectId: Long,
    var experimentId: Long,
    var creationDate: Long,
    var updateDate: Long,
    var completionDate: Long,
    var isTesting: Boolean,
    var parameters: List<Any?>,
    var conditions: Map<String, Any?>,
) : DbModel() {
    /**
     * JSONArray of listOf("p", 1) writes ["p",1], and JSONObject of mapOf("c" to "d") writes
     * {"c":"d"}.
     */
    override fun toList() = listOf(
        ModelColumnValue("projectId", SqlLong(projectId)),
        ModelColumnValue("experimentId", SqlLong(experimentId)),
        ModelColumnValue("creationDate", SqlLong(creationDate)),
        ModelColumnValue("updateDate", SqlLong(updateDate)),
        ModelColumnValue("completionDate", SqlLong(completionDate)),
        ModelColumnValue("isTesting", SqlBoolean(isTesting)),
        ModelColumnValue("parameters", SqlString(JSONArray(parameters).toString())),
        ModelColumnValue("conditions", SqlString(JSONObject(conditions).toString())),
    )

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        projectId = (list.column("projectId") as SqlLong).value
        experimentId = (list.column("experimentId") as SqlLong).value
        creationDate = (list.column("creationDate") as SqlLong).value
        updateDate = (list.column("updateDate") as SqlLong).value
        completionDate = (list.column("completionDate") as SqlLong).value
        isTesting = (list.column("isTesting") as SqlBoolean).value
        // JSONArray.toList turns nested arrays and objects into lists and maps, so ["p",1] comes
        // back as listOf("p", 1).
        parameters = JsonArrayParser.parse(JSONArray((list.column("parameters") as SqlString).value))
        // Goes through ConditionParser, so the object text becomes a Map whose nested values are
        // converted too.
        conditions = ConditionParser.parse((list.column("conditions") as SqlString).value)
    }
}

/** involvement is stored as {"id": …, "group": …}, or null. */
data class AbTestExperimentStateModel(
    override var idKey: Long,
    var userId: Long,
    var experimentId: Long,
    var runAbility: Boolean,
    var involvement: EventExperimentInfo?,
) : DbModel() {
    /**
     * EventExperimentInfo(3, "group") is written as {"id":3,"group":"group"}, and a null
     * involvement stays SQL NULL.
     */
    override fun toList() = listOf(
        ModelColumnValue("userId", SqlLong(userId)),
        ModelColumnValue("experimentId", SqlLong(experimentId)),
        ModelColumnValue("runAbility", SqlBoolean(runAbility)),
        ModelColumnValue(
            "involvement",
            SqlStringOrNull(involvement?.let { JSONObject().put("id", it.id).put("group", it.group).toString() })
        ),
    )

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        userId = (list.column("userId") as SqlLong).value
        experimentId = (list.column("experimentId") as SqlLong).value
        runAbility = (list.column("runAbility") as SqlBoolean).value
        involvement = (list.column("involvement") as SqlStringOrNull).value?.let {
            // run makes the parsed JSONObject the receiver, so getLong and getString both read
            // from it.
            JSONObject(it).run { EventExperimentInfo(getLong("id"), getString("group")) }
        }
    }
}
