/*
 * Maps a tutorial step mark to its row. step comes before idKey in the constructor, so
 * TutorialMarkModel(3, 0, 7) is step 3, not yet inserted, for user 7. step is an Int, so it goes
 * through SqlInt and getInt.
 */
package tutorial

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.ModelColumnValue
import com.eltenix.analytics.internal.storage.column
import sqlite.SqlInt
import sqlite.SqlLong

data class TutorialMarkModel(var step: Int, override var idKey: Long, var userId: Long) : DbModel() {
    override fun toList() = listOf(ModelColumnValue("step", SqlInt(step)), ModelColumnValue("userId", SqlLong(userId)))

    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        step = (list.column("step") as SqlInt).value
        userId = (list.column("userId") as SqlLong).value
    }
}
