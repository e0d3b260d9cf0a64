/*
 * Maps accrual kinds to the ids stored in a type column; getAccrualType turns an id back into its
 * entry and throws NoSuchElementException when no entry has that id.
 */
package com.eltenix.analytics.external.analytics

enum class AccrualType(val id: Long) {
    EARNED(0),
    BOUGHT(1),
}

fun Long.getAccrualType() = AccrualType.values().first { it.id == this }
