/*
 * Defines what every row model keeps: its _id in idKey, its other columns from toList in table
 * order, and updateData to read them back. modelColumnsTypes turns toList into the per-position
 * classes that Database.select reads with.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.ModelColumnValue
import sqlite.SqlLong
import kotlin.reflect.KClass

/** The base of every table's model. */
abstract class DbModel {
    /** The row's _id: 0 until insert sets it. */
    abstract var idKey: Long

    /** The sqlite class of each column in table order, _id first. */
    val modelColumnsTypes: List<KClass<*>>
        get() = listOf(SqlLong::class) + toList().map { it.value!!::class }

    /** Every column but _id, in table order. */
    abstract fun toList(): List<ModelColumnValue<Any?>>

    fun updateKey(key: Long) {
        idKey = key
    }

    /** Sets the fields from a list of columns such as toList() gives. */
    abstract fun updateData(list: List<ModelColumnValue<Any?>>)
}
