/*
 * Declares the four table calls. select returns rows as lists of named, wrapped values; insert
 * returns the new _id; in Database, update and delete return the count of changed rows.
 */
package com.eltenix.analytics.internal.storage

import sqlite.RemoveMode
import kotlin.reflect.KClass

/**
 * The table calls that Repository makes. A row is a list of its columns' values, and an empty
 * where-list matches every row.
 */
interface IDatabase {
    /**
     * selectParameter gives, by position, the sqlite class to read each column as.
     */
    fun select(
        tableName: String,
        selectParameter: List<KClass<*>>,
        whereValues: List<ModelColumnValue<Any?>>,
    ): List<List<ModelColumnValue<Any?>>>

    /** Returns the new row's _id. */
    fun insert(tableName: String, values: List<ModelColumnValue<Any?>>): Long

    fun update(
        tableName: String,
        whereValues: List<ModelColumnValue<Any?>>,
        values: List<ModelColumnValue<Any?>>,
    ): Int

    fun delete(tableName: String, whereValues: List<ModelColumnValue<Any?>>, removeMode: RemoveMode): Int
}
