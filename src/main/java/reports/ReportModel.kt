/*
 * Maps a report row: userId, the packages as raw JSON text, and a uuid. The package list itself
 * has no column.
 */
package reports

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.ModelColumnValue
import com.eltenix.analytics.internal.storage.column
import sqlite.SqlLong
import sqlite.SqlString
import sqlite.SqlStringOrNull

/** One package of a report, read from packagesJson; not a table of its own. */
data class ReportPackageModel(
    val language: String,
    val appVersion: String?,
    val appBuildVersion: String?,
    val sdkVersion: String,
    val sdkCodeVersion: Long,
    val bundle: String?,
    val engine: String,
    val installationSource: String,
    val events: List<String>?,
)

/** packages is read from packagesJson by Repository.getAll; packagesJson is what is stored. */
data class ReportModel(
    override var idKey: Long,
    var userId: Long,
    var packagesJson: String?,
    var packages: List<ReportPackageModel>,
    var uuid: String,
) : DbModel() {
    /**
     * A null packagesJson is stored as SQL NULL, and changing packages alone changes nothing
     * stored.
     */
    override fun toList() = listOf(
        ModelColumnValue("userId", SqlLong(userId)),
        ModelColumnValue("packagesJson", SqlStringOrNull(packagesJson)),
        ModelColumnValue("uuid", SqlString(uuid)),
    )

    /**
     * updateData leaves packages untouched, so a model read this way keeps the packages it was
     * built with.
     */
    override fun updateData(list: List<ModelColumnValue<Any?>>) {
        userId = (list.column("userId") as SqlLong).value
        packagesJson = (list.column("packagesJson") as SqlStringOrNull).value
        uuid = (list.column("uuid") as SqlString).value
    }
}
