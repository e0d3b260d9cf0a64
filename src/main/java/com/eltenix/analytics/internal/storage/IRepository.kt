/*
 * Declares the calls on one table's cached models: reading them all, inserting, and updating or
 * deleting by a where-list. The Int? results are row counts, and the tests expect -1 from updating
 * a model that is not cached.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import sqlite.RemoveMode
import kotlin.reflect.KClass

/** One table's models, read and written through the database. */
interface IRepository {
    fun delete(
        dbModels: List<DbModel>,
        whereValues: List<ModelColumnValue<Any?>>,
        removeMode: RemoveMode,
    ): Int?

    fun deleteAll()

    fun getAll(selectParameter: List<KClass<*>>): List<DbModel>

    fun insert(dbModel: DbModel)

    fun update(whereValues: List<ModelColumnValue<Any?>>, dbModel: DbModel): Int?
}
