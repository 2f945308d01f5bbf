// Stand-in for Play Core's MissingSplitsManagerFactory (Play Core is not served). Its manager checks
// what the real one checks: the manifest says splits are required ("com.android.vending.splits.required")
// but the installed app has none; then the app's components are disabled and true is returned.
package com.google.android.play.core.missingsplits

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object MissingSplitsManagerFactory {
    @JvmStatic
    fun create(context: Context): MissingSplitsManager = object : MissingSplitsManager {
        override fun disableAppIfMissingRequiredSplits(): Boolean {
            val pm = context.packageManager
            val info = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val required = info.metaData?.getBoolean("com.android.vending.splits.required") ?: false
            if (!required || !info.splitSourceDirs.isNullOrEmpty()) return false
            val pkg = pm.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            pkg.activities?.forEach {
                pm.setComponentEnabledSetting(ComponentName(context, it.name), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            }
            return true
        }
    }
}
