/*
 * Extension helpers over Context, PackageManager, AssetManager and View: launcher activities and
 * installed-package checks, locale, country and time-zone values, screen and tablet traits, asset
 * text and view visibility. Each reads the system state at call time and keeps nothing between
 * calls.
 */
package com.obnenor.gandalf.utils.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Build
import android.view.View
import com.obnenor.gandalf.R
import com.obnenor.gandalf.utils.Logger
import java.util.Calendar
import java.util.Locale

/**
 * Queries other packages, which on Android 11 and later package visibility rules can limit. A
 * package not installed or without a launcher activity has none.
 */
@SuppressLint("QueryPermissionsNeeded")
fun PackageManager.findLauncherActivities(packageName: String): List<ActivityInfo>
        = getLaunchIntentForPackage(packageName)?.let { queryIntentActivities(it, 0) }.orEmpty()
        .map { it.activityInfo }

/**
 * Falls back to "US" when there is no locale or its country is empty.
 */
fun Context.getCountryCode(): String {
    // E.g. a language-only locale such as en has an empty country and so gives US.
    val code = getLocale()?.country
    return when {
        code != null && code.isNotEmpty() -> code
        else -> Locale.US.country
    }
}

/**
 * Truncates, e.g. 12,999 ms gives 12.
 */
fun getCurrentTimeSeconds(): Long = System.currentTimeMillis() / 1000L

fun Context.getLanguageWithRegion(): String {
    // A language-only locale still gives a tag such as en; en-US is used only for a null or empty
    // tag.
    val language = getLocale()?.toLanguageTag()
    return when {
        language != null && language.isNotEmpty() -> language
        else -> Locale.US.toLanguageTag()
    }
}

fun Context.getLocale(): Locale? {
    // From API 24 the configuration holds a locale list; its first entry is the primary locale.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        this.resources.configuration.locales[0]
    } else {
        // The deprecated field, read only on devices below API 24.
        this.resources.configuration.locale
    }
}

/**
 * Dots per inch, e.g. 480 on an xxhdpi screen.
 */
fun Context.getScreenDensity(): Int = resources.displayMetrics.densityDpi

/**
 * rawOffset leaves out daylight saving, e.g. UTC+1 during summer time still gives 3600.
 */
fun getTimeZoneOffsetSeconds(): Int {
    // Uses the device's default zone at the time of the call.
    val timeZone = Calendar.getInstance().timeZone
    return timeZone.rawOffset / 1000
}

fun Context.getVersionName(): String = packageManager
    .getPackageInfo(packageName, 0)
    .versionName

fun Context.isAppInstalled(bundleId: String): Boolean =
    try {
        // GET_ACTIVITIES only adds activity data; whether the lookup throws alone decides the
        // result, and on Android 11 and later visibility rules can make an installed app look
        // absent.
        packageManager.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES)
        true
    } catch (error: PackageManager.NameNotFoundException) {
        false
    }

fun Context.isTablet(): Boolean =
    resources.getBoolean(R.bool.is_tablet)

fun AssetManager.loadStringFromFile(fileName: String): String? {
    return try {
        // use closes the reader even when reading throws.
        open(fileName)
            .bufferedReader()
            .use { it.readText() }
    } catch (e: Exception) {
        // Any failure, such as a missing asset, is logged and gives null instead of throwing.
        Logger.error("Can't load data from file: $fileName",e)
        null
    }
}

/**
 * GONE, not INVISIBLE, so a hidden view takes no layout space.
 */
fun View.setVisible(isVisible: Boolean) { visibility = when(isVisible) {
    true -> View.VISIBLE
    false -> View.GONE
}}
