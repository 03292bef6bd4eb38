/*
 * A single dashboard source that wraps an unmodifiable copy of other sources under a fixed key and
 * title, and hands all of them to one API client.
 */
package com.fenberix.app

import android.content.Context
import java.util.Collections

class CommonHaDashboardSource(sources: List<HaDashboardSource>) : HaDashboardSource() {
    val members: List<HaDashboardSource> = Collections.unmodifiableList(ArrayList(sources))

    init {
        require(members.none { it is CommonHaDashboardSource })
        require(members.map(HaDashboardSource::key).distinct().size == members.size)
    }

    override val key = "common-maison-v1"
    override val layoutBase = COMMON_MAISON_BASE
    override val title = "Maison"

    override fun client(context: Context) = CommonHaDashboardApi(context, members)

    /**
     * A member that throws counts as not saved.
     */
    override fun stillSaved(context: Context) =
        members.any { runCatching { it.stillSaved(context) }.getOrDefault(false) }
}
