/*
 * The show helper builds a fresh Repository each time, so what it prints is read from the table,
 * not from the projects Repository's cache. The steps must run in order, because each one works on
 * the rows the previous step left.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.Project
import people.PeopleCardModel
import sqlite.RemoveMode
import sqlite.SqlLong
import kotlin.reflect.KClass

/**
 * The README's example: Repository's calls on the projects and peopleCards tables of a database
 * (the file named by the argument, else in memory), printing the rows after each step.
 */
fun main(args: Array<String>) {
    // With no argument the URL is jdbc:sqlite::memory:, a database that is gone when the program
    // ends.
    val database = Database("jdbc:sqlite:" + (args.firstOrNull() ?: ":memory:"))
    val projects = Repository("projects", database)
    val projectTypes = Project(0, "").modelColumnsTypes
    fun show(step: String, table: String = "projects", types: List<KClass<*>> = projectTypes) {
        println("$step, $table:")
        Repository(table, database).getAll(types).forEach { println("    $it") }
    }

    listOf("shop", "game", "news").forEach { projects.insert(Project(0, it)) }
    val card = PeopleCardModel(0, 1, """{"name":"Ann"}""", mapOf("name" to "Ann"), listOf("name"), true, false)
    Repository("peopleCards", database).insert(card)
    show("insert")
    show("insert", "peopleCards", card.modelColumnsTypes)

    // takeLast(3) picks the three rows just inserted, even when a database file already held
    // projects from an earlier run.
    val (shop, game, news) = projects.getAll(projectTypes).takeLast(3)
    (game as Project).name = "game 2"
    projects.update(listOf(ModelColumnValue("_id", SqlLong(game.idKey))), game)
    show("update game")

    projects.delete(listOf(shop), listOf(ModelColumnValue("_id", SqlLong(shop.idKey))), RemoveMode.JEST_ONE)
    show("delete shop with JEST_ONE")

    // The condition is negated, so of the projects left only news survives.
    projects.delete(listOf(news), listOf(ModelColumnValue("_id", SqlLong(news.idKey))), RemoveMode.EXCEPT_ONE)
    show("delete all but news with EXCEPT_ONE")

    projects.deleteAll()
    show("deleteAll")
}
