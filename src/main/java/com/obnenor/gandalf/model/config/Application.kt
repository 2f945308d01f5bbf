/*
 * Describes the host app for the token request: its version, the first installed version and first
 * launch time kept in GeneralPreferences, and the orientation its launcher activity declares. The
 * init block must stay above the two stored properties that follow, since Kotlin initialises in
 * declaration order and they read what init writes.
 */
package com.obnenor.gandalf.model.config

import android.content.pm.ActivityInfo
import com.obnenor.gandalf.campaign.GeneralPreferences
import com.obnenor.gandalf.utils.extensions.findLauncherActivities
import com.obnenor.gandalf.utils.extensions.getVersionName

/**
 * The app as the token request describes it. The first version and first launch are stored on the
 * first run.
 */
class Application(androidApp: android.app.Application, storage: GeneralPreferences, val name: String) {
    val version: String = androidApp.getVersionName()

    init {
        // An empty version and a zero launch time mean never set, so each is written on the first
        // run only and later runs keep the first values.
        if (storage.firstVersion.isEmpty()) storage.firstVersion = version
        if (storage.firstLaunch == 0L) storage.firstLaunch = System.currentTimeMillis()
    }

    val firstInstalledVersion: String = storage.firstVersion

    /**
     * Epoch milliseconds of the first launch.
     */
    val firstLaunchDate: Long = storage.firstLaunch

    /**
     * Seconds since the first launch.
     */
    val firstLaunchInSeconds: Long get() = (System.currentTimeMillis() - firstLaunchDate) / 1000

    /**
     * From the launcher activity's screenOrientation.
     */
    val supportedOrientation: Orientation = runCatching {
        // Only the first launcher activity is consulted; any failure, or no launcher activity,
        // gives null, which falls through to ALL.
        androidApp.packageManager.findLauncherActivities(androidApp.packageName).firstOrNull()?.screenOrientation
    }.getOrNull().let {
        when (it) {
            // Sensor and user variants count as the same fixed orientation; unspecified,
            // full-sensor and all other values give ALL.
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> Orientation.PORTRAIT
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.ALL
        }
    }

    enum class Orientation(val value: String) {
        PORTRAIT("portrait"), LANDSCAPE("landscape"), ALL("all")
    }
}
