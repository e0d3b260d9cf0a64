/*
 * Defines six small row models that share one shape: toList gives their columns, updateData reads
 * them back, and the companion init builds one from a whole row. init creates the model with
 * placeholder values, taking only _id through id(row), and then lets updateData overwrite every
 * other field. A row read by Database.select with the model's modelColumnsTypes therefore gives
 * back an equal model.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.ModelColumnValue
import com.eltenix.analytics.internal.storage.column
import sqlite.SqlLong
import sqlite.SqlString

// The models that Repository builds with init(row): each reads the row the way updateData does.

private fun id(row: List<ModelColumnValue<Any?>>) = (row.column("_id") as SqlLong).value

/**
 * This is a row of projects, holding _id and name. Project(0, "").modelColumnsTypes gives
 * [SqlLong, SqlString], the types that Example and the tests read this table with.
 */
data class Project(override var idKey: Long, var name: String) : DbModel() {
    override fun toList() = listOf(ModelColumnValue("name", SqlString(name)))

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        name = (list.column("name") as SqlString).value
    }

    companion object {
        /**
         * For a row [_id 1, name "shop"], id gives 1 and updateData sets the name, so the result
         * equals Project(1, "shop"). A row without _id or name makes first throw
         * NoSuchElementException.
         */
        fun init(row: List<ModelColumnValue<Any?>>) = Project(id(row), "").apply { updateData(row) }
    }
}

data class User(override var idKey: Long, var projectId: Long) : DbModel() {
    override fun toList() = listOf(ModelColumnValue("projectId", SqlLong(projectId)))

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        projectId = (list.column("projectId") as SqlLong).value
    }

    companion object {
        /**
         * The 0 is a placeholder projectId; updateData replaces it.
         */
        fun init(row: List<ModelColumnValue<Any?>>) = User(id(row), 0).apply { updateData(row) }
    }
}

data class DeviceIdentifiers(override var idKey: Long, var deviceId: String) : DbModel() {
    override fun toList() = listOf(ModelColumnValue("deviceId", SqlString(deviceId)))

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        deviceId = (list.column("deviceId") as SqlString).value
    }

    companion object {
        fun init(row: List<ModelColumnValue<Any?>>) = DeviceIdentifiers(id(row), "").apply { updateData(row) }
    }
}

/**
 * json is kept as the raw text and is never parsed in this class.
 */
data class EventObject(override var idKey: Long, var userId: Long, var json: String) : DbModel() {
    override fun toList() = listOf(ModelColumnValue("userId", SqlLong(userId)), ModelColumnValue("json", SqlString(json)))

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        userId = (list.column("userId") as SqlLong).value
        json = (list.column("json") as SqlString).value
    }

    companion object {
        fun init(row: List<ModelColumnValue<Any?>>) = EventObject(id(row), 0, "").apply { updateData(row) }
    }
}

data class SdkTools(override var idKey: Long, var name: String) : DbModel() {
    override fun toList() = listOf(ModelColumnValue("name", SqlString(name)))

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        name = (list.column("name") as SqlString).value
    }

    companion object {
        fun init(row: List<ModelColumnValue<Any?>>) = SdkTools(id(row), "").apply { updateData(row) }
    }
}

data class ElteNixUuid(override var idKey: Long, var uuid: String) : DbModel() {
    override fun toList() = listOf(ModelColumnValue("uuid", SqlString(uuid)))

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        uuid = (list.column("uuid") as SqlString).value
    }

    companion object {
        fun init(row: List<ModelColumnValue<Any?>>) = ElteNixUuid(id(row), "").apply { updateData(row) }
    }
}
