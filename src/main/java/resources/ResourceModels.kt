/*
 * Maps two resource row models. Each stores its enum as the entry's id in a type column and turns
 * the id back into the entry on read.
 */
package resources

import com.eltenix.analytics.external.analytics.AccrualType
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.ModelColumnValue
import com.eltenix.analytics.internal.storage.column
import sqlite.SqlLong
import sqlite.SqlString

/**
 * These ids differ from AccrualType's: BOUGHT is 2 here but 1 there, so the two lookups must not
 * be swapped.
 */
enum class ResourceType(val id: Long) {
    EARNED(0),
    SPENT(1),
    BOUGHT(2),
}

data class CurrencyAccrualModel(
    override var idKey: Long,
    var userId: Long,
    var type: AccrualType,
    var name: String,
    var amount: Long,
    var source: String,
    var timestamp: Long,
) : DbModel() {
    /**
     * AccrualType.BOUGHT is written to type as 1.
     */
    override fun toList() = listOf(
        ModelColumnValue("userId", SqlLong(userId)),
        ModelColumnValue("type", SqlLong(type.id)),
        ModelColumnValue("name", SqlString(name)),
        ModelColumnValue("amount", SqlLong(amount)),
        ModelColumnValue("source", SqlString(source)),
        ModelColumnValue("timestamp", SqlLong(timestamp)),
    )

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        userId = (list.column("userId") as SqlLong).value
        // getAccrualType turns 1 back into BOUGHT and throws NoSuchElementException for an id with
        // no entry.
        type = (list.column("type") as SqlLong).value.getAccrualType()
        name = (list.column("name") as SqlString).value
        amount = (list.column("amount") as SqlLong).value
        source = (list.column("source") as SqlString).value
        timestamp = (list.column("timestamp") as SqlLong).value
    }
}

data class LevelResourceModel(
    override var idKey: Long,
    var userId: Long,
    var type: ResourceType,
    var name: String,
    var amount: Long,
) : DbModel() {
    /**
     * ResourceType.SPENT is written to type as 1.
     */
    override fun toList() = listOf(
        ModelColumnValue("userId", SqlLong(userId)),
        ModelColumnValue("type", SqlLong(type.id)),
        ModelColumnValue("name", SqlString(name)),
        ModelColumnValue("amount", SqlLong(amount)),
    )

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        userId = (list.column("userId") as SqlLong).value
        // Finds the entry whose id matches, so 2 gives BOUGHT; an id such as 5 matches none and
        // first throws NoSuchElementException.
        type = ResourceType.values().first { (list.column("type") as SqlLong).value == it.id }
        name = (list.column("name") as SqlString).value
        amount = (list.column("amount") as SqlLong).value
    }
}
