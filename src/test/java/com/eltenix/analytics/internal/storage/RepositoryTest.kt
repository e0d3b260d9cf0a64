/*
 * Tests Repository against an in-memory Database, checking both its cache and the table as a fresh
 * Repository reads it. JUnit creates a new instance for each test, so every test starts with empty
 * tables and _id values counting from 1. Some helpers write columns directly through Database to
 * reach stored states that toList cannot produce.
 */
package com.eltenix.analytics.internal.storage

import abtest.AbTestExperimentModel
import abtest.AbTestExperimentStateModel
import abtest.AbTestProjectModel
import abtest.EventExperimentInfo
import com.eltenix.analytics.external.analytics.AccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import payments.PaymentMarkModel
import payments.SubscriptionModel
import people.PeopleCardModel
import properties.CountryInfo
import reports.ReportModel
import reports.ReportPackageModel
import resources.CurrencyAccrualModel
import resources.LevelResourceModel
import resources.ResourceType
import selection.EmptySelection
import sqlite.RemoveMode
import sqlite.SqlLong
import sqlite.SqlString
import tutorial.TutorialMarkModel
import java.nio.file.Path
import java.sql.DriverManager

class RepositoryTest {
    private val database = Database("jdbc:sqlite::memory:")
    /**
     * These are [SqlLong, SqlString], the types every read of projects uses.
     */
    private val projectTypes = Project(0, "").modelColumnsTypes

    /**
     * Gives the where-list that matches a model's row by _id.
     */
    private fun where(model: DbModel) = listOf(ModelColumnValue("_id", SqlLong(model.idKey)))

    /**
     * Inserts the names in order, so they get _id 1, 2, 3 and so on.
     */
    private fun projects(vararg names: String) =
        Repository("projects", database).apply { names.forEach { insert(Project(0, it)) } }

    /** Checks the cache and the table, as a new Repository reads it. */
    private fun assertProjects(expected: List<DbModel>, repository: Repository) {
        assertEquals(expected, repository.getCache())
        // A new Repository has no cache, so this read comes from the table.
        assertEquals(expected, Repository("projects", database).getAll(projectTypes))
    }

    /** Inserts the model, sets one column of its row, and reads the row back. */
    private fun reload(table: String, model: DbModel, column: String, value: Any): DbModel {
        Repository(table, database).insert(model)
        // EmptySelection matches every row, but the table holds only this one. The value is passed
        // as a wrapper and bound unwrapped.
        database.update(table, EmptySelection.value, listOf(ModelColumnValue(column, value)))
        // single fails the test if anything but exactly one row comes back.
        return Repository(table, database).getAll(model.modelColumnsTypes).single()
    }

    @Test
    fun getAllReadsTheTableOnceThenServesTheCache() {
        val repository = Repository("projects", database)
        database.insert("projects", listOf(ModelColumnValue("name", SqlString("shop"))))
        assertEquals(listOf(Project(1, "shop")), repository.getAll(projectTypes))
        database.insert("projects", listOf(ModelColumnValue("name", SqlString("game"))))
        // The second row went in through Database, not through this Repository, so the unchanged
        // result shows that getAll did not read the table again.
        assertEquals(listOf(Project(1, "shop")), repository.getAll(projectTypes))
    }

    @Test
    fun insertGivesTheRowItsId() {
        val game = Project(0, "game")
        val repository = projects("shop").apply { insert(game) }
        // shop took _id 1, so game gets 2, and the id is written into the game model itself.
        assertEquals(2, game.idKey)
        assertProjects(listOf(Project(1, "shop"), game), repository)
    }

    @Test
    fun updateWritesTheCachedModel() {
        val repository = projects("shop", "game")
        // Index 1 is game, the second name inserted.
        val game = repository.getCache()[1] as Project
        game.name = "game 2"
        // Returns 1, for the one row whose _id is 2.
        assertEquals(1, repository.update(where(game), game))
        assertProjects(listOf(Project(1, "shop"), Project(2, "game 2")), repository)
    }

    @Test
    fun deleteJestOneRemovesTheMatchingRow() {
        val repository = projects("shop", "game")
        val shop = repository.getCache()[0]
        assertEquals(1, repository.delete(listOf(shop), where(shop), RemoveMode.JEST_ONE))
        assertProjects(listOf(Project(2, "game")), repository)
    }

    @Test
    fun deleteExceptOneKeepsOnlyTheMatchingRow() {
        val repository = projects("shop", "game", "news")
        val game = repository.getCache()[1]
        // shop and news, two rows, are deleted, and game alone stays.
        assertEquals(2, repository.delete(listOf(game), where(game), RemoveMode.EXCEPT_ONE))
        assertProjects(listOf(Project(2, "game")), repository)
    }

    @Test
    fun deleteAllEmptiesCacheAndTable() {
        val repository = projects("shop", "game")
        repository.deleteAll()
        assertProjects(listOf(), repository)
    }

    @Test
    fun everyTableRoundTrips() {
        // events mixes a string and a number, so the test checks that both read back as strings.
        val packagesJson = """{"packages":[{"language":"en","appVersion":"1","appBuildVersion":"2","sdkVersion":"3",
            "sdkCodeVersion":4,"bundle":"b","engine":"e","installationSource":"store","events":["start",5]}]}"""
        // In the expected packages, 5 in events becomes "5" and sdkCodeVersion 4 is a Long.
        val packages = listOf(ReportPackageModel("en", "1", "2", "3", 4, "b", "e", "store", listOf("start", "5")))
        mapOf(
            "projects" to Project(0, "shop"),
            "users" to User(0, 7),
            "deviceIdentifiers" to DeviceIdentifiers(0, "device"),
            "events" to EventObject(0, 7, "{}"),
            "sdkTools" to SdkTools(0, "tool"),
            "elteNixUuid" to ElteNixUuid(0, "uuid"),
            "reports" to ReportModel(0, 7, packagesJson, packages, "uuid"),
            "currencyAccrualResources" to CurrencyAccrualModel(0, 7, AccrualType.BOUGHT, "coin", 5, "shop", 9),
            "levelResource" to LevelResourceModel(0, 7, ResourceType.SPENT, "gem", 5),
            "paymentMarks" to PaymentMarkModel(0, 7, "order"),
            "tutorialMarkEntry" to TutorialMarkModel(3, 0, 7),
            "peopleCards" to PeopleCardModel(0, 7, """{"a":{"b":[1]}}""", mapOf("a" to mapOf("b" to listOf(1))),
                listOf("a"), true, false),
            "subscriptions" to SubscriptionModel(0, 7, true),
            "abTestProject" to AbTestProjectModel(0, 7, 2, CountryInfo("DE")),
            "abTestExperiments" to AbTestExperimentModel(0, 7, 2, 3, 4, 5, true, listOf("p", 1), mapOf("c" to "d")),
            "abTestExperimentsState" to AbTestExperimentStateModel(0, 7, 2, true, EventExperimentInfo(3, "group")),
        ).forEach { (table, model) ->
            Repository(table, database).insert(model)
            // A second Repository reads the row fresh, so equality shows that toList, the schema
            // and the read agree for each table. The table name is the failure message.
            assertEquals(listOf(model), Repository(table, database).getAll(model.modelColumnsTypes), table)
        }
    }

    @Test
    fun reportPackagesFallBackFieldByField() {
        val repository = Repository("reports", database)
        // This package sets only appVersion, and sets it to null.
        repository.insert(ReportModel(0, 7, """{"packages":[{"appVersion":null}]}""", listOf(), "uuid"))
        repository.insert(ReportModel(0, 7, null, listOf(), "uuid"))
        val packages = Repository("reports", database).getAll(repository.getCache()[1].modelColumnsTypes)
            .map { (it as ReportModel).packages }
        // Missing strings read as "", nullable fields as null, sdkCodeVersion as 0, and a null
        // packagesJson as no packages.
        assertEquals(listOf(listOf(ReportPackageModel("", null, null, "", 0, null, "", "", null)), listOf()), packages)
    }

    @Test
    fun emptyChangedKeysGiveAnEmptyList() {
        val card = PeopleCardModel(0, 7, "{}", mapOf(), listOf("a"), true, false)
        // An empty changedKeys text is expected to give an empty list rather than an error.
        assertEquals(listOf<String>(), (reload("peopleCards", card, "changedKeys", SqlString("")) as PeopleCardModel)
            .changedKeys)
    }

    @Test
    fun abTestJsonThatCannotBeReadGivesNull() {
        val project = AbTestProjectModel(0, 7, 2, CountryInfo("DE"))
        // {} has no country, and userProperties is expected to read as null.
        assertNull((reload("abTestProject", project, "userProperties", SqlString("{}")) as AbTestProjectModel)
            .userProperties)
        val state = AbTestExperimentStateModel(0, 7, 2, true, EventExperimentInfo(3, "group"))
        // x is not JSON at all, and involvement is expected to read as null.
        assertNull((reload("abTestExperimentsState", state, "involvement", SqlString("x")) as AbTestExperimentStateModel)
            .involvement)
    }

    @Test
    fun tableWithoutAModelThrows(@TempDir dir: Path) {
        val url = "jdbc:sqlite:$dir/other.db"
        // Creates the table other through its own connection before Database opens the file, so it
        // lies outside schema.sql.
        DriverManager.getConnection(url).use { it.createStatement().execute("CREATE TABLE other (_id INTEGER, name TEXT)") }
        val other = Database(url)
        other.insert("other", listOf(ModelColumnValue("name", SqlString("x"))))
        // A table with no model behind it is expected to throw on read, here with one row present.
        assertThrows<UnsupportedOperationException> { Repository("other", other).getAll(projectTypes) }
    }

    @Test
    fun insertLoadsTheTableFirstAndUpdateOfAnUncachedModelGivesMinusOne() {
        projects("shop")
        val repository = Repository("projects", database)
        // The insert is expected to load shop first, so the cache holds both rows in _id order.
        repository.insert(Project(0, "game"))
        assertEquals(listOf(Project(1, "shop"), Project(2, "game")), repository.getCache())
        val stranger = Project(1, "other")
        // stranger shares shop's _id 1 but not its name, so it equals no cached model and update
        // gives -1.
        assertEquals(-1, repository.update(where(stranger), stranger))
    }
}
