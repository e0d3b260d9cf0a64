/*
 * Keeps one database table in step with an in-memory list of models, so reads come from memory
 * after the first load. getAll fills the list once, turning each selected row into the model type
 * picked by matching the table name, and later calls return that same list. insert, update and
 * delete write through IDatabase and then patch the list to match, while deleteAll empties both.
 * insert loads the table before its first append, because getAll treats a non-empty list as
 * already loaded.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import text.TableNameMatcher
import reports.ReportPackageModel
import reports.ReportModel
import jsonlist.JsonArrayParser
import tutorial.TutorialMarkModel
import jsonmap.JsonMapParser
import properties.CountryInfo
import abtest.AbTestExperimentModel
import abtest.AbTestExperimentStateModel
import abtest.AbTestProjectModel
import abtest.ConditionParser
import abtest.EventExperimentInfo
import payments.PaymentMarkModel
import payments.SubscriptionModel
import resources.CurrencyAccrualModel
import resources.LevelResourceModel
import resources.ResourceType
import sqlite.RemoveMode
import sqlite.SqlBoolean
import sqlite.SqlInt
import sqlite.SqlLong
import sqlite.SqlString
import sqlite.SqlStringOrNull
import people.PeopleCardModel
import selection.EmptySelection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.reflect.KClass

/**
 * One instance serves one table: tableName is passed on every IDatabase call and also chooses
 * which model getAll builds from each row.
 */
internal class Repository(private val tableName: String, private val dataBase: IDatabase) :
    IRepository {
    /**
     * An empty list means "not loaded yet" to getAll and insert; getAll, getCache and setCache
     * hand out or take this exact list, so changes made through them show up here.
     */
    private var cache = ArrayList<DbModel>()

    /**
     * Patches the cache first and then deletes from the database with whereValues and removeMode;
     * the cache is adjusted only by each model's idKey, independently of whereValues.
     */
    override fun delete(
        dbModels: List<DbModel>,
        whereValues: List<ModelColumnValue<Any?>>,
        removeMode: RemoveMode,
    ): Int? {
        when (removeMode) {
            RemoveMode.EXCEPT_ONE -> {
                // Keep only the cached entries that share the model's key
                dbModels.forEach { dbModel ->
                    val list = cache.filter { it.idKey == dbModel.idKey }
                    // Each pass narrows the list left by the previous pass, so with models of keys
                    // 1 and 2 the first pass keeps only key-1 entries and the second leaves the
                    // cache empty.
                    cache.clear()
                    cache.addAll(list)
                }
            }

            else -> {
                // Removes at most one cached entry per model, the first with a matching idKey;
                // when none matches, firstOrNull gives null and the list is left as it was.
                dbModels.forEach { dbModel ->
                    val model = cache.firstOrNull { it.idKey == dbModel.idKey }
                    cache.remove(model)
                }
            }
        }
        // The return value is whatever IDatabase.delete reports, passed through unchanged.
        return dataBase.delete(tableName, whereValues, removeMode)
    }

    /**
     * Clears memory as well as the table, so a later getAll goes back to the database and finds
     * whatever the delete left.
     */
    override fun deleteAll() {
        cache.clear()
        // Passes EmptySelection.value as the where list together with RemoveMode.JEST_ONE; the
        // result of the delete is discarded.
        dataBase.delete(tableName, EmptySelection.value, RemoveMode.JEST_ONE)
    }

    /**
     * Loads the table only while the cache is empty; otherwise selectParameter is ignored and the
     * cached list is returned as is. A table with no rows leaves the cache empty, so every call on
     * it queries the database again.
     */
    override fun getAll(selectParameter: List<KClass<*>>): List<DbModel> {
        if (getCache().isEmpty()) {
            // selectParameter is handed to select as the column types to read for each row.
            val values = dataBase.select(tableName, selectParameter, EmptySelection.value)
            // Each row is turned into its table's model and cached right away
            values.forEach { row ->
                val model = when {
                    // The first matching branch wins, and a table name that matches none of them
                    // reaches the else branch and throws UnsupportedOperationException.
                    TableNameMatcher.matches("projects", tableName) -> Project.init(row)
                    TableNameMatcher.matches("users", tableName) -> User.init(row)
                    TableNameMatcher.matches(
                        "deviceIdentifiers",
                        tableName
                    ) -> DeviceIdentifiers.init(row)

                    TableNameMatcher.matches("events", tableName) -> EventObject.init(row)
                    TableNameMatcher.matches("reports", tableName) -> {
                        val packagesInfo = arrayListOf<ReportPackageModel>()
                        // A null packagesJson yields an empty package list, while the raw string
                        // is still stored on the model.
                        val packagesJson = (row.column("packagesJson") as SqlStringOrNull).value
                        if (packagesJson != null) {
                            // Only the per-field reads below are guarded; a malformed
                            // packagesJson, a missing "packages" array or an element that is not
                            // an object throws out of getAll.
                            val packagesListJson = JSONObject(packagesJson).getJSONArray("packages")
                            for (i in 0 until packagesListJson.length()) {
                                val packageJson = packagesListJson[i] as JSONObject
                                // Each field falls back on its own, so one bad field does not drop
                                // the package: a missing key makes get throw JSONException and a
                                // value of the wrong type fails the cast, both logged and
                                // replaced, here by an empty string.
                                val language = try {
                                    packageJson.get("language") as String
                                } catch (ex: Exception) {
                                    Logger.error("", ex)
                                    ""
                                }
                                // A JSON null arrives as JSONObject.NULL, not Kotlin null, so the
                                // cast to String? fails and the catch turns it into null as well.
                                val appVersion = try {
                                    packageJson.get("appVersion") as String?
                                } catch (ex: Exception) {
                                    Logger.error("", ex)
                                    null
                                }
                                val appBuildVersion = try {
                                    packageJson.get("appBuildVersion") as String?
                                } catch (ex: Exception) {
                                    Logger.error("", ex)
                                    null
                                }
                                val sdkVersion = try {
                                    packageJson.get("sdkVersion") as String
                                } catch (ex: Exception) {
                                    Logger.error("", ex)
                                    ""
                                }
                                // getLong also accepts numbers stored as numeric strings; anything
                                // else is logged and falls back to 0L.
                                val sdkCodeVersion = try {
                                    packageJson.getLong("sdkCodeVersion")
                                } catch (ex: Exception) {
                                    Logger.error("", ex)
                                    0L
                                }
                                val engine = try {
                                    packageJson.get("engine") as String
                                } catch (ex: Exception) {
                                    Logger.error("", ex)
                                    ""
                                }
                                // isNull is true both for a missing key and for a JSON null, so
                                // either gives an empty string without logging an error.
                                val installationSource = try {
                                    if (packageJson.isNull("installationSource"))
                                        ""
                                    else
                                        packageJson.get("installationSource") as String
                                } catch (ex: Exception) {
                                    Logger.error("", ex)
                                    ""
                                }
                                val bundle = try {
                                    packageJson.get("bundle") as String?
                                } catch (ex: Exception) {
                                    Logger.error("", ex)
                                    null
                                }
                                // Any element type is accepted and turned into text with toString,
                                // e.g. the number 5 becomes "5"; a missing or non-array "events"
                                // makes the list null rather than empty.
                                val events =
                                    try {
                                        val eventsJson = packageJson.getJSONArray("events")
                                        val eventsList: ArrayList<String> = ArrayList()
                                        for (j in 0 until eventsJson.length()) {
                                            eventsList.add(eventsJson[j].toString())
                                        }
                                        eventsList
                                    } catch (ex: Exception) {
                                        Logger.error("", ex)
                                        null
                                    }

                                // Arguments are positional, and bundle is passed before engine
                                // here, unlike the order in which the values are read above.
                                packagesInfo.add(
                                    ReportPackageModel(
                                        language,
                                        appVersion,
                                        appBuildVersion,
                                        sdkVersion,
                                        sdkCodeVersion,
                                        bundle,
                                        engine,
                                        installationSource,
                                        events,
                                    )
                                )

                            }

                        }
                        // Each cast assumes the column was selected with that Sql wrapper type; a
                        // mismatch throws ClassCastException out of getAll.
                        ReportModel(
                            (row.column("_id") as SqlLong).value,
                            (row.column("userId") as SqlLong).value,
                            packagesJson,
                            packagesInfo,
                            (row.column("uuid") as SqlString).value,
                        )
                    }

                    TableNameMatcher.matches(
                        "currencyAccrualResources",
                        tableName
                    ) -> CurrencyAccrualModel(
                        (row.column("_id") as SqlLong).value,
                        (row.column("userId") as SqlLong).value,
                        (row.column("type") as SqlLong).value.getAccrualType(),
                        (row.column("name") as SqlString).value,
                        (row.column("amount") as SqlLong).value,
                        (row.column("source") as SqlString).value,
                        (row.column("timestamp") as SqlLong).value
                    )

                    // The stored number is compared with each ResourceType id in turn; first
                    // throws NoSuchElementException when no constant has that id.
                    TableNameMatcher.matches(
                        "levelResource",
                        tableName
                    ) -> LevelResourceModel(
                        (row.column("_id") as SqlLong).value,
                        (row.column("userId") as SqlLong).value,
                        ResourceType.values().first {
                            (row.column("type") as SqlLong).value == it.id
                        },
                        (row.column("name") as SqlString).value,
                        (row.column("amount") as SqlLong).value,
                    )

                    TableNameMatcher.matches(
                        "paymentMarks", tableName
                    ) -> PaymentMarkModel(
                        (row.column("_id") as SqlLong).value,
                        (row.column("projectId") as SqlLong).value,
                        (row.column("orderId") as SqlString).value,
                    )

                    // Here step is read as SqlInt and passed first, ahead of _id and userId.
                    TableNameMatcher.matches(
                        "tutorialMarkEntry",
                        tableName
                    ) -> TutorialMarkModel(
                        (row.column("step") as SqlInt).value,
                        (row.column("_id") as SqlLong).value,
                        (row.column("userId") as SqlLong).value
                    )

                    TableNameMatcher.matches("peopleCards", tableName) -> {
                        val json = (row.column("json") as SqlString).value
                        // An empty changedKeys value gives an empty list without parsing; anything
                        // else must be a JSON array of strings, e.g. ["name","age"] gives the list
                        // name, age.
                        val changedKeys = (row.column("changedKeys") as SqlString).value
                        PeopleCardModel(
                            (row.column("_id") as SqlLong).value,
                            (row.column("userId") as SqlLong).value,
                            json,
                            JsonMapParser.parse(json),
                            if (changedKeys == "")
                                ArrayList()
                            else {
                                val jsonListNames = ArrayList<String>()
                                val arrayNames = JSONArray(changedKeys)
                                for (i in 0 until arrayNames.length())
                                    // A non-string element fails this cast with
                                    // ClassCastException, which is not caught here.
                                    jsonListNames.add(arrayNames.get(i) as String)
                                jsonListNames
                            },
                            (row.column("updated") as SqlBoolean).value,
                            (row.column("cleared") as SqlBoolean).value
                        )
                    }

                    TableNameMatcher.matches(
                        "sdkTools",
                        tableName
                    ) -> SdkTools.init(row)

                    TableNameMatcher.matches(
                        "elteNixUuid", tableName
                    ) -> ElteNixUuid.init(row)

                    TableNameMatcher.matches(
                        "subscriptions",
                        tableName
                    ) -> SubscriptionModel(
                        (row.column("_id") as SqlLong).value,
                        (row.column("projectId") as SqlLong).value,
                        (row.column("alreadySendRestoreEvent") as SqlBoolean).value
                    )

                    TableNameMatcher.matches(
                        "abTestProject",
                        tableName
                    ) -> {
                        // A null userProperties gives no CountryInfo; otherwise only its "country"
                        // field is used.
                        val userProperties = (row.column("userProperties") as SqlStringOrNull).value
                        AbTestProjectModel(
                            (row.column("_id") as SqlLong).value,
                            (row.column("projectId") as SqlLong).value,
                            (row.column("version") as SqlLong).value,
                            if (userProperties == null)
                                null
                            else {
                                // Malformed JSON or a missing "country" key throws JSONException,
                                // which is logged and turned into null instead of ending the load.
                                try {
                                    CountryInfo(
                                        JSONObject(userProperties).getString("country")
                                    )
                                } catch (ex: JSONException) {
                                    Logger.error(
                                        "When trying to get json string from \n\t[$userProperties] object\n" + "an Error has occurred:",
                                        ex
                                    )
                                    null
                                }
                            }
                        )
                    }

                    TableNameMatcher.matches(
                        "abTestExperiments", tableName
                    ) -> {
                        // JSONArray throws JSONException for an invalid parameters string, and
                        // nothing here catches it.
                        AbTestExperimentModel(
                            (row.column("_id") as SqlLong).value,
                            (row.column("projectId") as SqlLong).value,
                            (row.column("experimentId") as SqlLong).value,
                            (row.column("creationDate") as SqlLong).value,
                            (row.column("updateDate") as SqlLong).value,
                            (row.column("completionDate") as SqlLong).value,
                            (row.column("isTesting") as SqlBoolean).value,
                            JsonArrayParser.parse(
                                JSONArray(
                                    (row.column("parameters") as SqlString).value
                                )
                            ),
                            ConditionParser.parse(
                                (row.column("conditions") as SqlString).value
                            )
                        )
                    }

                    TableNameMatcher.matches(
                        "abTestExperimentsState", tableName
                    ) -> {
                        AbTestExperimentStateModel(
                            (row.column("_id") as SqlLong).value,
                            (row.column("userId") as SqlLong).value,
                            (row.column("experimentId") as SqlLong).value,
                            (row.column("runAbility") as SqlBoolean).value,
                            (row.column("involvement") as SqlStringOrNull).value?.let { involvement ->
                                try {
                                    // A null involvement stays null; an object with a numeric "id"
                                    // and a string "group" becomes EventExperimentInfo, e.g.
                                    // {"id":7,"group":"B"} gives id 7 and group B, while any
                                    // JSONException is logged and yields null.
                                    val involvementJson = JSONObject(involvement)
                                    EventExperimentInfo(involvementJson.getLong("id"), involvementJson.getString("group"))
                                } catch (ex: JSONException) {
                                    Logger.error("EventExperiment", ex)
                                    null
                                }
                            },
                        )
                    }

                    else -> throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
                }
                // Because each model is added as soon as it is built, an exception from a later
                // row leaves the earlier rows cached, and the next getAll will not reload since
                // the cache is no longer empty.
                getCache().add(model)
            }
        }
        return getCache()
    }

    /**
     * Loads the table before the first insert so the cache holds every stored row plus the new
     * one; adding to an empty cache instead would make getAll treat the table as loaded and skip
     * the rows already stored.
     */
    override fun insert(dbModel: DbModel) {
        if (getCache().isEmpty())
            getAll(dbModel.modelColumnsTypes)
        // The key returned by IDatabase.insert is given to the model through updateKey before it
        // is cached, so the cached instance carries it.
        val key = dataBase.insert(tableName, dbModel.toList())
        dbModel.updateKey(key)
        getCache().add(dbModel)
    }

    /**
     * The database is written before the cache is checked, so when dbModel is not in the cache the
     * row may still be updated while -1 is returned instead of updateResult.
     */
    override fun update(whereValues: List<ModelColumnValue<Any?>>, dbModel: DbModel): Int? {
        val updateResult = dataBase.update(tableName, whereValues, dbModel.toList())
        // indexOf compares with equals, so whether a match is found depends on how the DbModel
        // subtype defines equality.
        val index = cache.indexOf(dbModel)
        if (index == -1) return -1

        dbModel.updateData(dbModel.toList())
        // The cached element is replaced by the passed instance, so later reads see this object
        // rather than the one loaded earlier.
        cache[index] = dbModel

        // Returns whatever IDatabase.update reported, passed through unchanged.
        return updateResult
    }

    /**
     * Returns the live list, not a copy; getAll returns it too, so callers that add or remove
     * items change the cache directly.
     */
    internal fun getCache(): ArrayList<DbModel> = cache

    /**
     * Replaces the list wholesale without touching the database; passing an empty list makes the
     * next getAll reload from the table.
     */
    internal fun setCache(cache: ArrayList<DbModel>) {
        this.cache = cache
    }
}
