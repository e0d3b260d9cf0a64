/*
 * Supplies the empty where-list, which Database turns into the condition 1.
 */
package selection

import com.eltenix.analytics.internal.storage.ModelColumnValue

/** The empty where-list: it matches every row. */
object EmptySelection {
    val value = emptyList<ModelColumnValue<Any?>>()
}
