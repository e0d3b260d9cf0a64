package com.eltenix.analytics.internal.storage

/** One column's name and its sqlite value. */
data class ModelColumnValue<out T>(val name: String, val value: T)

/** The value of the column with this name. */
fun List<ModelColumnValue<Any?>>.column(name: String) = first { it.name == name }.value
