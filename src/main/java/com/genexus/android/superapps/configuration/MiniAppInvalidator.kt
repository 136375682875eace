package com.genexus.android.superapps.configuration

import com.genexus.android.core.superapps.MiniApp
import java.util.concurrent.TimeUnit

/**
 * Removes stored mini apps other than the given one: those not used for more than maxDays days, then the least
 * recently used ones past maxCount stored mini apps (the given one counts). 0 means no limit.
 */
class MiniAppInvalidator(private val miniApp: MiniApp) {

    fun run(maxCount: Int, maxDays: Int) {
        var others = MiniApp.getStoredMiniApps()
            .filter { it.id != miniApp.id }
            .sortedByDescending { it.preferences.lastUsed }

        if (maxDays > 0) {
            val oldestUse = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays.toLong())
            val (kept, expired) = others.partition { it.preferences.lastUsed >= oldestUse }
            expired.forEach { it.remove() }
            others = kept
        }

        if (maxCount > 0) {
            others.drop(maxCount - 1).forEach { it.remove() }
        }
    }
}
