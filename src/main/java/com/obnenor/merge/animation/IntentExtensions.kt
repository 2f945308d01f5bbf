/*
 * Gathers small Android helpers: opening the Play Store or any link, turning a Bundle into a map,
 * attaching arguments to a fragment, and the debugEnabled flag read by the analytics managers.
 * Activities are started through two wrappers. Each logs a fixed message through Logger, then
 * starts the intent only when it is non-null.
 */
package com.obnenor.merge.animation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.safedk.android.utils.Logger
import timber.log.Timber

/**
 * Constant false, so the debug-only branches that read it do not run.
 */
val debugEnabled = false

/**
 * Opens the Play Store app page, falling back to the web page when no installed app handles the
 * market scheme.
 */
fun Context.openPlayMarket(packageName: String) {
    try {
        startContextActivity(this, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (e: ActivityNotFoundException) {
        Timber.e(e)
        // An ActivityNotFoundException from this fallback is not caught here and reaches the
        // caller.
        startContextActivity(this,Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}

fun Activity.openUrl(url: String) {
    try {
        // Every exception is caught, so a link with no handler just does nothing.
        startActivityFromActivity(this, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        Timber.e(e, "Can't open link $url")
    }
}

/**
 * Example: a bundle holding "level" to 3, with { it.toString() }, gives "level" to "3". A null
 * receiver gives an empty map.
 */
fun <T> Bundle?.bundleToMap(keyToObject: (Any) -> T): Map<String, T> {
    if (this == null) return emptyMap()
    val data = HashMap<String, T>()
    keySet().forEach {
        // Every value must be non-null, because a null entry throws here.
        data[it] = keyToObject(get(it)!!)
    }
    return data
}

fun <T : Fragment> T.withArguments(putFunc: Bundle.() -> Unit): T {
    val bundle = Bundle()
    // putFunc runs with the fresh bundle as receiver, so calls such as putInt inside it fill the
    // arguments.
    bundle.putFunc()
    // This replaces any existing arguments. It must run before the fragment's state is saved, or
    // setArguments throws.
    arguments = bundle
    return this
}

fun startActivityFromActivity(activity: Activity, intent: Intent?) {
    // The log runs before the null check, so null intents are logged but start nothing.
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
    if (intent == null) return
    activity.startActivity(intent)
}

fun startContextActivity(context: Context, intent: Intent?) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
    if (intent == null) return
    // No flags are added, so a caller using a non-Activity context must set FLAG_ACTIVITY_NEW_TASK
    // on the intent.
    context.startActivity(intent)
}
