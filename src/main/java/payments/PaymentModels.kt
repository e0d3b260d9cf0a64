/*
 * Maps two payment row models to and from columns. toList writes the columns in table order, and
 * updateData reads the same names back.
 */
package payments

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.ModelColumnValue
import com.eltenix.analytics.internal.storage.column
import sqlite.SqlBoolean
import sqlite.SqlLong
import sqlite.SqlString

data class PaymentMarkModel(override var idKey: Long, var projectId: Long, var orderId: String) : DbModel() {
    override fun toList() =
        listOf(ModelColumnValue("projectId", SqlLong(projectId)), ModelColumnValue("orderId", SqlString(orderId)))

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        projectId = (list.column("projectId") as SqlLong).value
        orderId = (list.column("orderId") as SqlString).value
    }
}

data class SubscriptionModel(
    override var idKey: Long,
    var projectId: Long,
    var alreadySendRestoreEvent: Boolean,
) : DbModel() {
    /**
     * alreadySendRestoreEvent goes through SqlBoolean, which Database binds as a Boolean and reads
     * back with getBoolean.
     */
    override fun toList() = listOf(
        ModelColumnValue("projectId", SqlLong(projectId)),
        ModelColumnValue("alreadySendRestoreEvent", SqlBoolean(alreadySendRestoreEvent)),
    )

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        projectId = (list.column("projectId") as SqlLong).value
        // The cast must match toList's wrapper, or it throws ClassCastException.
        alreadySendRestoreEvent = (list.column("alreadySendRestoreEvent") as SqlBoolean).value
    }
}
